/*
 * Turns a server error code into a localized message from the string resources. Five known codes
 * have their own text, and everything else gets the generic unknown-error text.
 */
package com.elsazo.myki_pet;

import android.content.Context;

/** Maps the server's err codes (data.err) to the app's texts. */
public class ServerErrorCommands {

    public static String getServerResponseMessage(Context context, String errCode) {
        int res;
        // A null code is switched on as an empty string, which avoids a NullPointerException from
        // switching on null. Like any unrecognised code, it falls to the default text.
        switch (errCode == null ? "" : errCode) {
            case "user_exists":
                res = R.string.err_user_exists;
                break;
            case "unknown_watch":
                res = R.string.err_unknown_watch;
                break;
            case "watch_taken":
                res = R.string.err_watch_taken;
                break;
            case "wrong_credentials":
                res = R.string.err_wrong_credentials;
                break;
            case "unknown_user":
                res = R.string.err_unknown_user;
                break;
            default:
                res = R.string.unknown_error;
        }
        return context.getResources().getString(res);
    }
}
