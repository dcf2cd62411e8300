// Stand-in for ZBar's ZBarScannerView: the served library needs a camera and Android-only native libraries.
// A plain view standing for the camera preview; the "camera" hands a decoded frame to onFrame.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean autoFocus;
    private List<BarcodeFormat> formats;
    private boolean cameraStarted;

    public ZBarScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    public void setAutoFocus(boolean state) {
        autoFocus = state;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    public void resumeCameraPreview(ResultHandler handler) {
        resultHandler = handler;
    }

    // A decoded frame from the camera: reaches the handler only while the camera is started and the format is
    // among setFormats (all formats when none set).
    public void onFrame(String contents, BarcodeFormat format) {
        if (!cameraStarted || resultHandler == null) {
            return;
        }
        if (formats != null && !formats.isEmpty() && !formats.contains(format)) {
            return;
        }
        resultHandler.handleResult(new Result(contents, format));
    }
}
