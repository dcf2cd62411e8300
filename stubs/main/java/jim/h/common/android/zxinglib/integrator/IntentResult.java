// Stand-in for jim.h zxinglib's IntentResult: that library is not served by the registries here.
package jim.h.common.android.zxinglib.integrator;

public class IntentResult {

    private final String contents;
    private final String formatName;

    public IntentResult(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    public String getContents() {
        return contents;
    }

    public String getFormatName() {
        return formatName;
    }
}
