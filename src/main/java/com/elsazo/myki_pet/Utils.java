/*
 * Holds the logged-in session (user, password, current watch and the list of the user's watches)
 * in static fields, and offers helpers for validation, language, images, error reporting and
 * server calls. Every setter turns null into an empty string or an empty list, so the getters
 * never return null. The server helpers build URLs from baseUrl and the session's watch id, send
 * them through MyVolley and report results with CustomToast, with getErrorResponse as the shared
 * failure path. logOut clears the session fields.
 */
package com.elsazo.myki_pet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.VolleyError;
import com.elsazo.myki_pet.FCM.MyFirebaseMessagingService;
import com.elsazo.myki_pet.activities.MainActivity;
import com.elsazo.myki_pet.items.Dnd;
import com.elsazo.myki_pet.items.ItemLanguages;
import com.elsazo.myki_pet.items.ItemPath;
import com.elsazo.myki_pet.items.WatchInfo;
import com.elsazo.myki_pet.items.WatchNickname;
import com.elsazo.myki_pet.volley.MyVolley;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Session state and static helpers of the app. */
public class Utils {

    /**
     * The base address can be set with the system property myki.baseUrl. The default ends in a
     * slash, and none of the paths appended below start with one.
     */
    public static String baseUrl = System.getProperty("myki.baseUrl", "http://myki.example/");

    private static String userName = "";
    private static String userPassword = "";
    private static String watchId = "";
    private static String watchPhoneNumber = "";
    private static String phoneNumber = "";
    private static String emailAddress = "";
    private static String securityToken = "";
    private static ArrayList<WatchNickname> allWatches = new ArrayList<>();
    // set by setWatchNickname; holds for the watch id it was set for
    private static String nicknameWatchId = null;
    private static String watchNickname = "";

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        Utils.userName = nullToEmpty(userName);
    }

    public static String getUserPassword() {
        return userPassword;
    }

    public static void setUserPassword(String userPassword) {
        Utils.userPassword = nullToEmpty(userPassword);
    }

    public static String getWatchId() {
        return watchId;
    }

    public static void setWatchId(String watchId) {
        Utils.watchId = nullToEmpty(watchId);
    }

    /**
     * A nickname set by setWatchNickname is used only while the current watch id is still the one
     * it was set for. After a watch switch, the list from setAllWatches is searched instead, and
     * an empty string is returned when the watch is not in it.
     */
    public static String getWatchNickname() {
        if (watchId.equals(nicknameWatchId)) {
            return watchNickname;
        }
        for (WatchNickname watch : allWatches) {
            if (watchId.equals(watch.getId())) {
                return nullToEmpty(watch.getNickname());
            }
        }
        return "";
    }

    public static void setWatchNickname(String nickname) {
        // The current watch id is captured when the nickname is set, so setWatchId for that watch
        // must be called first.
        nicknameWatchId = watchId;
        watchNickname = nullToEmpty(nickname);
    }

    public static void setWatchPhoneNumber(String watchPhoneNumber) {
        Utils.watchPhoneNumber = nullToEmpty(watchPhoneNumber);
    }

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    public static void setPhoneNumber(String phoneNumber) {
        Utils.phoneNumber = nullToEmpty(phoneNumber);
    }

    public static String getEmailAddress() {
        return emailAddress;
    }

    public static void setEmailAddress(String emailAddress) {
        Utils.emailAddress = nullToEmpty(emailAddress);
    }

    public static void setSecurityToken(String securityToken) {
        Utils.securityToken = nullToEmpty(securityToken);
    }

    public static ArrayList<WatchNickname> getAllWatches() {
        return allWatches;
    }

    public static void setAllWatches(ArrayList<WatchNickname> allWatches) {
        // A null list becomes a new empty list, so the loop in getWatchNickname never meets null.
        Utils.allWatches = allWatches == null ? new ArrayList<WatchNickname>() : allWatches;
    }

    public static void logData(String data) {
        // String.valueOf turns a null argument into the text "null".
        Log.d("MykiPet", String.valueOf(data));
    }

    /** Rejects empty values, values under 4 characters and values with white space. */
    public static boolean checkValidPass(String pass) {
        // Example: "abcd" passes, "abc" is too short, and "ab cd" fails because of the space; any
        // white space, tabs and line breaks included, rejects the value.
        return pass != null && pass.length() >= 4 && !pass.matches(".*\\s.*");
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The phone counts as offline when there is no ConnectivityManager or no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int convertDpToPx(int dp, Context context) {
        // Example: 16 dp at a density of 2.75 gives 44 px after rounding.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void changeLanguage(Context context, String lang) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        // The code is lowercased before the Locale is built, so "EN" from getLanguages selects the
        // same locale as "en". A null code is treated as an empty one.
        config.setLocale(new Locale(nullToEmpty(lang).toLowerCase()));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static ArrayList<ItemLanguages> getLanguages(Context context) {
        ArrayList<ItemLanguages> list = new ArrayList<>();
        list.add(new ItemLanguages("EN", context.getResources().getDrawable(R.drawable.flag_en)));
        list.add(new ItemLanguages("SQ", context.getResources().getDrawable(R.drawable.flag_sq)));
        return list;
    }

    /** Opens the app's store page. */
    public static void goUpdate(Activity activity) {
        // Starting the store link throws when no app handles market: links; that failure is only
        // logged.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception e) {
            logData("goUpdate " + e);
        }
    }

    /** A dialog saying the permission is off, with a button to the app's settings. */
    public static void openDialogPermissionDisabled(final Activity activity, String permission) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getResources().getString(R.string.permission_disabled, permission))
                .setPositiveButton(R.string.open_settings, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .show();
    }

    /**
     * Logs the error and shows through the toast: the server's err code (body data.err or err)
     * mapped by ServerErrorCommands, else the fallback when not empty, else unknown_error.
     */
    public static void getErrorResponse(Activity activity, VolleyError error, String tag, CustomToast toast, String fallback) {
        logData(tag + " error " + error);
        String message = "";
        try {
            if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                JSONObject body = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                JSONObject data = body.optJSONObject("data");
                // data.err takes priority over a top-level err whenever the key exists, even when
                // its value is null, in which case the code comes out empty.
                Object err = data != null && data.has("err") ? data.opt("err") : body.opt("err");
                // An array err gives its first element, so {"data":{"err":["unknown_user"]}}
                // yields unknown_user. A JSON null or a missing err gives an empty code.
                String code = err instanceof JSONArray ? ((JSONArray) err).optString(0, "")
                        : (err == null || err == JSONObject.NULL ? "" : err.toString());
                logData(tag + " error body " + body);
                if (!code.isEmpty()) {
                    message = ServerErrorCommands.getServerResponseMessage(activity, code);
                }
            }
        } catch (Exception e) {
            // A body that is not JSON, or whose JSON cannot be read, ends up only in the log; the
            // message then comes from the fallback.
            logData(tag + " error body unreadable " + e);
        }
        if (message.isEmpty()) {
            // The message is chosen in this order: the text for the server code, then a non-empty
            // fallback, then unknown_error. Because every non-empty code maps to some text, the
            // fallback is used only when no code is found.
            message = fallback != null && !fallback.isEmpty() ? fallback
                    : activity.getResources().getString(R.string.unknown_error);
        }
        toast.showToast(activity, message, true);
    }

    private static String text(JSONObject o, String key) {
        // isNull is checked first because optString returns the text "null" for a JSON null.
        // Missing keys and JSON nulls both become empty strings.
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    /**
     * Reads the data object of watch/app-data. Settings are top-level texts as save-settings stored
     * them (dnd as an object or JSON text {dow,time,status}); "interval" and "auto_answer" are ints;
     * "watch" holds the live state with "position" {latitude, longitude, type}.
     */
    public static WatchInfo convertJsonToWatchInfo(JSONObject data) {
        WatchInfo info = new WatchInfo();
        // A null data object gives a WatchInfo that holds only its default values.
        if (data == null) {
            return info;
        }
        info.setSafe_zone_1(text(data, "safe_zone_1"));
        info.setSafeZone2(text(data, "safe_zone_2"));
        info.setBatterySaveMode(data.optInt("battery_save_mode", 0));
        info.setLang(text(data, "lang"));
        info.setSex(text(data, "gender"));
        info.setDateOfBirth(text(data, "birth_date"));
        info.setBreed(text(data, "breed"));
        info.setMailNotifications(text(data, "permission_mail_notif"));
        info.setInterval(data.optInt("interval", 0));
        info.setAutoAnswerModeActive(data.optInt("auto_answer", 0));

        // dnd is accepted either as a nested object or as JSON text. A missing key, or text that
        // does not parse, falls back to an empty object, which gives dow and time as "" and status
        // as 0.
        JSONObject dndJson = data.optJSONObject("dnd");
        if (dndJson == null) {
            try {
                dndJson = new JSONObject(text(data, "dnd"));
            } catch (Exception e) {
                dndJson = new JSONObject();
            }
        }
        Dnd dnd = new Dnd();
        dnd.setDaysActive(text(dndJson, "dow"));
        dnd.setTimeActive(text(dndJson, "time"));
        dnd.setStatus(dndJson.optInt("status", 0));
        info.setDndMode(dnd);

        JSONObject watch = data.optJSONObject("watch");
        if (watch == null) {
            watch = new JSONObject();
        }
        info.setNickname(text(watch, "nickname"));
        info.setMsisdn(text(watch, "msisdn"));
        info.setOnline(watch.optInt("online", 0));
        info.setWatchBarrety(watch.optInt("battery", 0));
        info.setGsmSignalStrength(watch.optInt("gsm_signal", 0));
        info.setGpsSatelites(watch.optInt("gps_satellites", 0));
        info.setCurrentSpeed(watch.optDouble("speed", 0));
        info.setLastDateInfo(text(watch, "last_date"));
        info.setSleepMode(watch.optInt("sleep", 0));
        info.setWristMode(watch.optInt("wrist", 0));
        // dnd_active from the live state wins; when it is absent, the stored dnd status is used.
        info.setDndModeActive(watch.optInt("dnd_active", dnd.getStatus()));

        ItemPath position = new ItemPath();
        JSONObject pos = watch.optJSONObject("position");
        if (pos != null) {
            position.setLatitude(pos.optDouble("latitude", 0));
            position.setLongitude(pos.optDouble("longitude", 0));
            position.setType(text(pos, "type"));
        }
        // The position's time is the watch's last_date. It is set even when no position object
        // came, and then latitude and longitude keep ItemPath's defaults.
        position.setTakenAt(info.getLastDateInfo());
        info.setCurrentPosition(position);
        return info;
    }

    /** GET watch/save-settings?id=&lt;watch id&gt;&amp;key=&lt;key&gt;&amp;val=&lt;value&gt; with credentials. */
    public static void sendNewSettings(final Activity activity, String key, String value) {
        final CustomToast toast = new CustomToast();
        // The watch id is read from the session at call time, so the setting goes to whichever
        // watch is current when the call is made.
        String url = baseUrl + "watch/save-settings?id=" + getWatchId() + "&key=" + key + "&val=" + value;
        logData("save settings url " + url);
        MyVolley.requestJSONObject(url, response -> {
            logData("save settings " + response.toString());
            if (response.optBoolean("isok", false)) {
                toast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
            } else {
                // A reply without isok carries its reason in data.err; a missing data object maps
                // to the unknown-error text.
                JSONObject data = response.optJSONObject("data");
                toast.showToast(activity, ServerErrorCommands.getServerResponseMessage(activity,
                        data == null ? "" : data.optString("err", "")), true);
            }
        }, error -> getErrorResponse(activity, error, "sendNewSettings", toast, ""), new HashMap<String, String>(), true, true);
    }

    /** Registers the stored push token, or asks Firebase for one when none is stored. */
    public static void registerInBackground(Context context) {
        String token = Preferences.getString(context, "fcm_token", "");
        // A token made only of white space counts as none. In that case Firebase is asked for a
        // token, and no registration is sent from here.
        if (token.trim().isEmpty()) {
            MyFirebaseMessagingService.requestToken(context);
        } else {
            CommonUtilities.registerFCM(context, token);
        }
    }

    /** POST push/unregister {watchId, uuid} with credentials. */
    public static void unregisterWatchInBackGround(Context context, String watchId) {
        // MyVolley is initialised with the given context before the request is queued.
        MyVolley.init(context);
        Map<String, String> params = new HashMap<>();
        params.put("watchId", watchId);
        params.put("uuid", Preferences.getString(context, "uuid", ""));
        MyVolley.requestJSONObject(baseUrl + "push/unregister",
                response -> logData("unregister " + response.toString()),
                error -> logData("unregister error " + error), params, false, true);
    }

    /** Forgets the stored password and the session, then opens MainActivity as a new task. */
    public static void logOut(Activity activity) {
        // Among the Preferences, only the "Password" key is cleared. The in-memory session is
        // reset field by field, including the nickname override through nicknameWatchId.
        Preferences.putString(activity, "Password", "");
        setUserName("");
        setUserPassword("");
        setWatchId("");
        setPhoneNumber("");
        setEmailAddress("");
        setSecurityToken("");
        setWatchPhoneNumber("");
        setAllWatches(null);
        nicknameWatchId = null;
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the old task, so Back cannot
        // return to a screen of the logged-out session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static Character[] toCharacterArray(String s) {
        // A null string throws a NullPointerException here.
        Character[] array = new Character[s.length()];
        for (int i = 0; i < s.length(); i++) {
            array[i] = s.charAt(i);
        }
        return array;
    }

    /** Age in whole years for a 1-based month. */
    public static String getAge(Context context, int year, int month, int day) {
        Calendar now = Calendar.getInstance();
        // Example: for birth month 8 and day 20, with today at month 8 and day 19 and the years 14
        // apart, the birthday has not come yet, so the result is 13.
        int years = now.get(Calendar.YEAR) - year;
        int nowMonth = now.get(Calendar.MONTH) + 1;
        if (nowMonth < month || (nowMonth == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
            years--;
        }
        // A birth date in the future gives 0, not a negative age.
        years = Math.max(years, 0);
        return context.getResources().getQuantityString(R.plurals.age_years, years, years);
    }

    /** Turns the bitmap as the file's EXIF orientation says. */
    public static Bitmap rotateBitmap(Bitmap bitmap, String filePath) {
        if (bitmap == null) {
            return null;
        }
        int degrees;
        try {
            int orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are handled; mirrored and all other orientation
            // values return the bitmap unchanged.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            } else {
                return bitmap;
            }
        } catch (Exception e) {
            logData("rotateBitmap " + e);
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap builds a new, rotated bitmap, and the input bitmap is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The centred square of the bitmap. */
    public static Bitmap getQuadradBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Example: a 400×300 bitmap gives a size of 300 and offsets of 50 and 0, which is the
        // middle 300×300 square.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /** The bitmap masked to a centred circle. */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f,
                Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f, paint);
        // SRC_IN keeps the picture only where the circle was drawn, so the corners stay
        // transparent in the ARGB_8888 output.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }
}
