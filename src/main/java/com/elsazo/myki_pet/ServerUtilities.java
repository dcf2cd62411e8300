/*
 * Sends the auto-answer on or off request for the current watch and reports the outcome to the
 * user: a short success toast, or a long error toast.
 */
package com.elsazo.myki_pet;

import android.app.Activity;

import com.elsazo.myki_pet.volley.MyVolley;

import java.util.HashMap;

/** Watch commands sent from outside the fragments. */
public class ServerUtilities {

    /** GET watch/gsmant?id=&lt;watch id&gt;&amp;status=0|1 with credentials; the result is shown through the toast. */
    public static void sendAutoAnswerCommand(final Activity activity, final String tag, int status, final CustomToast toast) {
        // The watch id comes from the Utils session state, so it must be set before this call;
        // with an empty id the request is still sent, with "id=" left blank.
        String url = Utils.baseUrl + "watch/gsmant?id=" + Utils.getWatchId() + "&status=" + status;
        Utils.logData(tag + " auto answer url " + url);
        MyVolley.requestJSONObject(url, response -> {
            Utils.logData(tag + " auto answer " + response.toString());
            if (response.optBoolean("isok", false)) {
                toast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
            } else {
                toast.showToast(activity, activity.getResources().getString(R.string.unknown_error), true);
            }
        }, error -> Utils.getErrorResponse(activity, error, tag, toast, ""), new HashMap<String, String>(), true, true);
    }
}
