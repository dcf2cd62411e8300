// Stand-in for ZBar's Result: the served ZBar library needs a camera and Android-only native libraries.
// One decoded barcode: its contents and format.
package me.dm7.barcodescanner.zbar;

public class Result {

    private final String contents;
    private final BarcodeFormat barcodeFormat;

    public Result(String contents, BarcodeFormat barcodeFormat) {
        this.contents = contents;
        this.barcodeFormat = barcodeFormat;
    }

    public String getContents() {
        return contents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }
}
