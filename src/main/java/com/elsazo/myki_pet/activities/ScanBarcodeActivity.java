/*
 * Shows a full-screen ZBar camera scanner that accepts only Code128 barcodes. It returns the first
 * decoded value to the calling screen in the "security_code" extra with RESULT_OK, then closes.
 * The activity's context is wrapped in the language saved in preferences before any resources
 * load. The camera starts in onResume, after the result handler and autofocus are set, and stops
 * in onPause, so it runs only while this screen is in the foreground.
 */
package com.elsazo.myki_pet.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.items.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScanBarcodeActivity extends Activity implements ZBarScannerView.ResultHandler {

    private static final String LOG_TAG = "ScanBarcodeActivity";

    private ZBarScannerView mScannerView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved language is lower-cased, and an empty value keeps the system locale instead of
        // wrapping the context.
        String language = Preferences.getString(newBase.getApplicationContext(), "language", "").toLowerCase();
        if (!language.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, language));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZBarScannerView(this);    // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        // Autofocus is switched on only when the device reports the autofocus camera feature.
        boolean autofocus = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        mScannerView.setAutoFocus(autofocus);
        mScannerView.startCamera();          // Start camera on resume
        //only grab Code128 barcodes
        List<BarcodeFormat> formats = new ArrayList<>();
        // Other barcode types are not decoded, so only Code128 content reaches handleResult.
        formats.add(BarcodeFormat.CODE128);
        mScannerView.setFormats(formats);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.v(LOG_TAG, rawResult.getContents()); // Prints scan results
        Log.v(LOG_TAG, rawResult.getBarcodeFormat().getName()); // Prints the scan format (qrcode, pdf417 etc.)
        Intent results = new Intent();
        // The calling screen reads the scanned text from the "security_code" extra.
        results.putExtra("security_code", rawResult.getContents());
        setResult(RESULT_OK, results);
        finish();
        // The preview is resumed after finish so the scanner can deliver another result while the
        // screen is still closing.
        mScannerView.resumeCameraPreview(this);
    }
}
