// Stand-in for jim.h zxinglib's IntentIntegrator: that library is not served by the registries here.
// REQUEST_CODE differs from 200 and from com.google.zxing's 0x0000c0de (both are case labels beside it).
package jim.h.common.android.zxinglib.integrator;

import android.app.Activity;
import android.content.Intent;

public class IntentIntegrator {

    public static final int REQUEST_CODE = 0x0ba7c0de;

    // Reads the scan result extras of the returned intent; null for another request code.
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"));
        }
        return new IntentResult(null, null);
    }
}
