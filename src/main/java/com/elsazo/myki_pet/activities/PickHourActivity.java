/*
 * A screen with two 24-hour time pickers that edits the active hours of one of two safe zones,
 * chosen by the "key" extra. It reads the zone's JSON from BaseTabsActivity.info and splits its
 * "time" field, "HH:MM-HH:MM", into the pickers, using fixed hours when the JSON does not parse.
 * On save it builds a new zone object from the picked times and the intent's lat, lon and radius,
 * then sends it to the server's save-settings call. When the server answers with isok true, it
 * writes the object back to BaseTabsActivity.info, redraws the zones through FragmentMapPath, and
 * closes. BaseTabsActivity.info must be set before this activity starts, or it closes at once.
 */
package com.elsazo.myki_pet.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elsazo.myki_pet.CustomToast;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.fragments.FragmentMapPath;
import com.elsazo.myki_pet.items.LocaleHelper;
import com.elsazo.myki_pet.volley.MyVolley;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PickHourActivity extends Activity {
    protected static final String LOG = "PickHourActivity";
    TimePicker timerFrom, timerTo;
    Button btnSave;
    TextView txtTitle;

    /**
     * Only "safe_zone_1" and "safe_zone_2" are told apart. Any other non-empty key reads safe zone
     * 2's data, and saving it updates no local info.
     */
    String key = "";

    @Override
    protected void attachBaseContext(Context base) {
        // The language preference is read before the activity context exists, which is why the
        // base context's application context is used. An empty value keeps the system locale.
        String lang = Preferences.getString(base.getApplicationContext(), "language", "").toLowerCase();
        if (!lang.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(base, lang));
        } else {
            super.attachBaseContext(base);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_dialog_hour_picker);

        MyVolley.init(this);

        timerFrom = findViewById(R.id.tp_from);
        // 24-hour mode keeps getCurrentHour in 0–23, which matches the saved "HH:MM" format.
        timerFrom.setIs24HourView(true);
        timerTo = findViewById(R.id.tp_to);
        timerTo.setIs24HourView(true);

        btnSave = findViewById(R.id.btn_ok);

        txtTitle = findViewById(R.id.txt_dialog_title);

        Intent intent = getIntent(); // gets the previously created intent

        // Missing extras default to 0. These values go unchanged into the saved object, since the
        // screen edits only the time.
        final double lat = intent.getDoubleExtra("lat", 0.00);
        final double lon = intent.getDoubleExtra("lon", 0.00);
        final double radius = intent.getDoubleExtra("radius", 0);

        Log.e("", "safeZona radius is " + radius);

        String name = intent.getStringExtra("name");
        int active = intent.getIntExtra("active", 0);

        try {
            // getStringExtra returns null when the key is absent. key.equals in the next block
            // then throws, and the catch sets "safe_zone_1".
            key = intent.getStringExtra("key");
        } catch (Exception e) {
            Utils.logData("key not found " + e.toString());
            key = "";
        }

        try {
            if (key.equals("")) {
                key = "safe_zone_1";
            }
        } catch (Exception e) {
            key = "safe_zone_1";
        }

        // finish does not stop onCreate, so the return is needed to skip the setup that reads
        // info.
        if (BaseTabsActivity.info == null) {
            Log.e("SafeZoneActivity", "info object is null");
            this.finish();
            return;
        }

        String safeZone = "";

        if (key.equals("safe_zone_1"))
            safeZone = BaseTabsActivity.info.getSafe_zone_1();
        else
            safeZone = BaseTabsActivity.info.getSafeZone2();

        Log.d(LOG, "Safe zone value is: " + safeZone);

        try {
            // For example, "time":"09:30-18:00" splits into "09:30" and "18:00", which sets the
            // pickers to 9:30 and 18:00. Only a JSONException leads to the default hours. A
            // missing "time" field or non-numeric parts fall to the generic catch, and the pickers
            // keep their initial values.
            JSONObject safeZoneObj = new JSONObject(safeZone);

            String time = safeZoneObj.optString("time");
            String[] times = time.split("-");

            String[] from = times[0].split(":");
            String[] to = times[1].split(":");

            int fromHour = Integer.valueOf(from[0]);
            int fromMin = Integer.valueOf(from[1]);

            int toHour = Integer.valueOf(to[0]);
            int toMin = Integer.valueOf(to[1]);

            timerFrom.setCurrentHour(fromHour);
            timerFrom.setCurrentMinute(fromMin);

            timerTo.setCurrentHour(toHour);
            timerTo.setCurrentMinute(toMin);

        } catch (JSONException e) {
            // Safe zone 1 defaults to 09:00–18:00, and safe zone 2 to 19:00–08:00, which crosses
            // midnight. Other keys get no defaults.
            if (key.equals("safe_zone_1")) {
                timerFrom.setCurrentHour(9);
                timerFrom.setCurrentMinute(0);

                timerTo.setCurrentHour(18);
                timerTo.setCurrentMinute(0);
            } else {
                if (key.equals("safe_zone_2")) {
                    timerFrom.setCurrentHour(19);
                    timerFrom.setCurrentMinute(0);

                    timerTo.setCurrentHour(8);
                    timerTo.setCurrentMinute(0);
                }
            }
        } catch (Exception e) {
            Utils.logData("onErrorResponse Exception");
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer fromHour = timerFrom.getCurrentHour();

                String fromHourS = fromHour + "";

                // Values 0–9 give 0 when divided by 10, so they get a leading zero: hour 7 with
                // minute 5 becomes "07:05", while 14 stays "14".
                if (fromHour / 10 == 0) {
                    fromHourS = 0 + "" + fromHour;
                }

                Integer fromMin = timerFrom.getCurrentMinute();

                String fromMinS = fromMin + "";

                if (fromMin / 10 == 0) {
                    fromMinS = 0 + "" + fromMin;
                }

                String from = fromHourS + ":" + fromMinS;

                Integer toHour = timerTo.getCurrentHour();

                String toHourS = toHour + "";
                if (toHour / 10 == 0) {
                    toHourS = 0 + "" + toHour;
                }

                Integer toMin = timerTo.getCurrentMinute();

                String toMinS = toMin + "";

                if (toMin / 10 == 0) {
                    toMinS = 0 + "" + toMin;
                }

                String to = toHourS + ":" + toMinS;

                Utils.logData("safezona from " + from);
                Utils.logData("safezona to " + to);

                JSONObject obj = new JSONObject();

                try {
                    // The result, for example "07:05-18:00", has the same form that onCreate
                    // parses.
                    obj.put("time", from+"-"+to);

                    obj.put("lat", lat);
                    obj.put("lon", lon);

                    Log.e("", "safeZona radius is " + radius);

                    obj.put("radius", radius);
                    // A saved zone is always marked active, whatever the "active" extra held.
                    obj.put("active", 1);
                    // The activity stays open until the server reply arrives.
                    sendZonaSettings(key, obj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendZonaSettings(final String key, final JSONObject mainObject) {

        // The JSON text goes straight into the val query parameter of the request URL.
        String url = Utils.baseUrl + "watch/save-settings?id=" + Utils.getWatchId() + "&key=" + key + "&val=" + mainObject.toString();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Utils.logData("watch isok " + response.optBoolean("isok", false));
                Log.e(LOG, "settings onresponse");

                // A reply without isok true leaves both info and the activity as they were.
                if (response.optBoolean("isok", false)) {

                    if(key.equals("safe_zone_1")){
                        BaseTabsActivity.info.setSafe_zone_1(mainObject.toString());
                    }
                    if(key.equals("safe_zone_2")){
                        BaseTabsActivity.info.setSafeZone2(mainObject.toString());
                    }

                    // info is updated before the redraw so the map shows the new values.
                    FragmentMapPath.drawSafeZonas();

                    MyVolley.init(getApplicationContext());
                    finish();

                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the activity stays open, so the user can save again.
                Utils.getErrorResponse(PickHourActivity.this, error, LOG, new CustomToast(), "");
                Utils.logData("onErrorResponse");
                error.printStackTrace();
            }
        };

        MyVolley.requestJSONObject(url, listener, errorListener, new HashMap<String, String>(), true, true);
    }
}
