// Stand-in for the maker's terms-and-privacy consent library (a sign-in-style vendor service, not served here).
// It opens TCAndPPActivity; agreements are kept in the SharedPreferences file "tcpp", written only by the user's
// Agree (and by onConfirmRegistration for the user who agreed while registering).
package com.allterco.tcpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class TCAndPP {

    public static final int LOGIN_REQUEST_CODE = 666;
    public static final int REGISTER_REQUEST_CODE = 667;

    private static String slug = "";
    private Context context;

    public TCAndPP() {
    }

    public static void setSlug(Context context, String slug) {
        TCAndPP.slug = slug;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tcpp", Context.MODE_PRIVATE);
    }

    private static Intent intent(Activity activity, String mode, String user, String lang) {
        return new Intent(activity, TCAndPPActivity.class).putExtra(TCAndPPActivity.EXTRA_MODE, mode)
                .putExtra(TCAndPPActivity.EXTRA_USER, user).putExtra(TCAndPPActivity.EXTRA_LANG, lang)
                .putExtra(TCAndPPActivity.EXTRA_SLUG, slug);
    }

    // Answers through onActivityResult(666): the screen finishes at once with RESULT_OK for a user who agreed before.
    public void startOnLogin(Activity activity, String user, String lang) {
        activity.startActivityForResult(intent(activity, TCAndPPActivity.MODE_LOGIN, user, lang), LOGIN_REQUEST_CODE);
    }

    // Each registration asks anew; Agree makes isNewUserAgreed() true.
    public void startTCAndPPOnStartRegister(Activity activity, String lang) {
        context = activity.getApplicationContext();
        prefs(context).edit().putBoolean(TCAndPPActivity.KEY_NEW_USER, false).apply();
        activity.startActivityForResult(intent(activity, TCAndPPActivity.MODE_REGISTER, null, lang), REGISTER_REQUEST_CODE);
    }

    public boolean isNewUserAgreed() {
        return context != null && prefs(context).getBoolean(TCAndPPActivity.KEY_NEW_USER, false);
    }

    public void onConfirmRegistration(Activity activity, String user) {
        prefs(activity).edit().putBoolean(TCAndPPActivity.KEY_AGREED + user, true).apply();
    }

    public void readTC(Activity activity, String user, String lang) {
        activity.startActivity(intent(activity, TCAndPPActivity.MODE_TC, user, lang));
    }

    public void readPP(Activity activity, String user, String lang) {
        activity.startActivity(intent(activity, TCAndPPActivity.MODE_PP, user, lang));
    }
}
