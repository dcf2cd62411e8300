/*
 * Sends the phone's push token to the server along with the phone's uuid, notification choices and
 * language, all read from Preferences. When the reply has "isok" true, the token is stored under a
 * key tied to the user who registered it.
 */
package com.elsazo.myki_pet;

import android.content.Context;

import com.elsazo.myki_pet.FCM.MyFirebaseMessagingService;
import com.elsazo.myki_pet.fragments.FragmentAccountSettings;
import com.elsazo.myki_pet.volley.MyVolley;

import java.util.HashMap;
import java.util.Map;

/** Push token registration with the app's server. */
public class CommonUtilities {

    /**
     * POST push/register {token, vendor, uuid, notifications, lang} with credentials. On success the
     * token is stored under the user name + "registration_id".
     */
    public static void registerFCM(final Context context, final String fcmToken) {
        MyVolley.init(context);
        // The user name is read once, before the request is queued, so the token is stored for the
        // user who was logged in when the call began, even if the session changes before the reply
        // arrives.
        final String user = Utils.getUserName();
        Map<String, String> params = new HashMap<>();
        params.put("token", fcmToken);
        params.put("vendor", MyFirebaseMessagingService.VENDOR);
        params.put("uuid", Preferences.getString(context, "uuid", ""));
        params.put("notifications", Preferences.getString(context, "notifications_settings", "111111111"));
        params.put("lang", Preferences.getString(context, "language", ""));
        Utils.logData("registerFCM for " + user);
        MyVolley.requestJSONObject(Utils.baseUrl + "push/register", response -> {
            Utils.logData("registerFCM " + response.toString());
            if (response.optBoolean("isok", false)) {
                Preferences.putString(context, user + FragmentAccountSettings.PROPERTY_REG_ID, fcmToken);
            }
        }, error -> Utils.logData("registerFCM error " + error), params, false, true);
    }
}
