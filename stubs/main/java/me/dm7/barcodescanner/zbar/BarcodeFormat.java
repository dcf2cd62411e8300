// Stand-in for ZBar's BarcodeFormat: the served ZBar library needs a camera and Android-only native libraries.
package me.dm7.barcodescanner.zbar;

public class BarcodeFormat {

    public static final BarcodeFormat CODE128 = new BarcodeFormat("CODE128");
    public static final BarcodeFormat QRCODE = new BarcodeFormat("QRCODE");

    private final String name;

    public BarcodeFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
