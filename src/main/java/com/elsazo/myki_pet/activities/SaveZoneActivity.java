/*
 * Lets the user place a circular safe zone on a Google map and saves it as a watch setting.
 * onCreate picks the zone to edit from the key extra, loads its stored JSON from the shared info
 * object and clamps the radius, then initilizeMap centres the camera and draws the circle once the
 * map is ready. Holding the plus or minus button changes the radius in repeated steps, and once
 * the map exists each touch or key event redraws the circle at the camera centre, so the zone
 * follows the map's middle. The OK button packs centre and rounded radius into JSON, and
 * sendZonaSettings stores it on the server and, on success, in info before closing.
 */
package com.elsazo.myki_pet.activities;

import static com.elsazo.myki_pet.activities.BaseTabsActivity.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsazo.myki_pet.CustomToast;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.fragments.FragmentMapPath;
import com.elsazo.myki_pet.items.LocaleHelper;
import com.elsazo.myki_pet.volley.MyVolley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveZoneActivity extends Activity {

    // #. Fields

    // ###### CONFIG VALUES #############################
    private final String TOOLTIP_KEY="tooltipcount_map_zones";

    // ###################################################

    TextView title;

    ImageView ivPlus, ivMinus;
    Button btnReady;

    private GoogleMap googleMap;
    /**
     * Zone radius in kilometres; it is multiplied by 1000 wherever it is drawn because
     * CircleOptions.radius takes metres. onCreate resets it before use.
     */
    double radius = 0.01;

    /**
     * Camera centre used when the map first loads: the watch's current position, or the stored
     * zone centre when the zone JSON parses.
     */
    LatLng LastPosition = new LatLng(0,0);

    /**
     * ARGB colour with partial alpha, so the map stays visible through the filled circle.
     */
    int blueTransparentColor = Color.parseColor("#666BCCFF");

    int active;
    /**
     * Setting being edited; safe_zone_1 loads zone 1 and any other value loads zone 2, while after
     * a save only safe_zone_1 and safe_zone_2 update info.
     */
    String key="";

    String LOG = "SaveZoneActivity";

    private SimpleTooltip myTooltip;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads the saved language before resources exist so the screen uses that locale; an empty
        // value keeps the device locale.
        String lang = Preferences.getString(newBase.getApplicationContext(), "language", "").toLowerCase();
        if (!lang.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog_save_zona);

        // Colours the status bar on API 21 and later, where setStatusBarColor exists.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.ColorPrimaryDark));
        }

        // info is a static shared from BaseTabsActivity; its current position is the default
        // camera centre.
        if (info != null) {
            LastPosition = new LatLng(info.getCurrentPosition().getLatitude(), info.getCurrentPosition().getLongitude());
        }

        Intent intSaveZona  = getIntent();
        active = intSaveZona.getIntExtra("active", 0);
        // getStringExtra returns null when the extra is absent; that null makes key.equals throw
        // in the next block, whose catch, like an empty key, selects safe_zone_1.
        try {
            key = intSaveZona.getStringExtra("key");
        }catch (Exception ex){
            Utils.logData("key not found "+ex.toString());
            key = "";
        }

        try {
            if (key.equals(""))
                key = "safe_zone_1";
        }catch (Exception ex){
            key = "safe_zone_1";
        }


        title = findViewById(R.id.txt_dialog_title);

        ivPlus = findViewById(R.id.btn_plus);
        ivMinus = findViewById(R.id.btn_minus);
        btnReady  = findViewById(R.id.btn_ok);

        // Fallback radius of 0.05 km; it is kept only when parsing fails before the radius is
        // read, since a parsed radius is clamped to 0.1 to 5.
        radius = 0.05;
        // Without info there is no zone data or position, so the screen closes before any listener
        // or map is set up.
        if (info == null){
            Utils.logData("info object is null");
            finish();
            return;
        }

        String jsonSafeZona;
        if (key.equals("safe_zone_1"))
            jsonSafeZona = info.getSafe_zone_1();
        else
            jsonSafeZona = info.getSafeZone2();
        try {
            JSONObject json;

            Utils.logData("jsonSafeZona " + jsonSafeZona);
            json = new JSONObject(jsonSafeZona);

            double lat = json.optDouble("lat");
            double lon = json.optDouble("lon");
            radius = json.optDouble("radius");

            // Clamps a stored radius into the 0.1 to 5 km range the buttons work within; for
            // example 7.2 becomes 5 and 0.02 becomes 0.1.
            if (radius < 0.1)
                radius = 0.1;

            if (radius > 5)
                radius = 5;

            LastPosition = new LatLng(lat,lon);


        }catch (Exception ex){
            // Parsing failed, so the camera starts at the watch's current position instead of a
            // stored centre.
            Utils.logData("no previous safe zones");
            if (info != null) {
                LastPosition = new LatLng(info.getCurrentPosition().getLatitude(), info.getCurrentPosition().getLongitude());
            }
        }



        // On press the first step runs after 100 ms and repeats every 100 ms until release or
        // cancel removes it; a second ACTION_DOWN is ignored while a handler exists. Returning
        // true consumes the whole gesture.
        ivPlus.setOnTouchListener(new View.OnTouchListener() {
            private Handler mHandler;

            @Override public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:   if (mHandler != null) return true;
                        mHandler = new Handler();
                        mHandler.postDelayed(mAction, 100);

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: if (mHandler == null) return true;
                        mHandler.removeCallbacks(mAction);
                        mHandler = null;
                        break;
                }
                return true;
            }

            // grows the zone and redraws it every 100 ms while the button is held
            Runnable mAction = new Runnable() {
                @Override public void run() {
                    // Grows by 5 m per step until radius reaches 5; from 4.998 one more step gives
                    // 5.003, so the cap can be passed by less than one step.
                    if (radius < 5)
                        radius+=0.005;

                    // Before the map is ready the step only reschedules itself, so the radius
                    // still changes without anything being drawn.
                    if (googleMap == null) { mHandler.postDelayed(this, 100); return; }
                    // The whole map is cleared because this circle is its only overlay, then the
                    // circle is redrawn at the current camera centre.
                    googleMap.clear();
                    CircleOptions circleOptions = new CircleOptions()
                            .center(googleMap.getCameraPosition().target)
                            .radius(radius * 1000)
                            .fillColor(blueTransparentColor)
                            .strokeColor(blueTransparentColor)
                            .strokeWidth(5);
                    googleMap.addCircle(circleOptions);

                    mHandler.postDelayed(this, 100);

                }
            };
        });

        // Same press-and-hold scheme as the plus button, shrinking the radius instead.
        ivMinus.setOnTouchListener(new View.OnTouchListener() {
            private Handler mHandler;

            @Override public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:   if (mHandler != null) return true;
                        mHandler = new Handler();
                        mHandler.postDelayed(mAction, 100);

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: if (mHandler == null) return true;
                        mHandler.removeCallbacks(mAction);
                        mHandler = null;
                        break;
                }
                return true;
            }

            // shrinks the zone and redraws it every 100 ms while the button is held
            Runnable mAction = new Runnable() {
                @Override public void run() {
                    // Shrinks by 5 m per step while above 0.1, so the floor can be undershot by
                    // less than one step.
                    if (radius > 0.1)
                        radius-=0.005;

                    if (googleMap == null) { mHandler.postDelayed(this, 100); return; }
                    googleMap.clear();
                    CircleOptions circleOptions = new CircleOptions()
                            .center(googleMap.getCameraPosition().target)
                            .radius(radius * 1000)
                            .fillColor(blueTransparentColor)
                            .strokeColor(blueTransparentColor)
                            .strokeWidth(5);
                    googleMap.addCircle(circleOptions);

                    mHandler.postDelayed(this, 100);

                }
            };
        });

        // Map setup is wrapped so that a failure there still lets the OK listener be attached
        // below.
        try {
            initilizeMap();
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        btnReady.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is sent until the map is ready, because the zone centre is taken from
                // the camera target.
                if (googleMap == null) return;
                LatLng latLng = googleMap.getCameraPosition().target;
                double lat = latLng.latitude;
                double lon = latLng.longitude;

                // Rounds the radius to three decimals, that is whole metres: 0.12349 becomes
                // round(123.49)/1000 = 0.123.
                double rad = Math.round(radius * 1000)/1000.0;

                try {
                    JSONObject jsonSafeZona = new JSONObject();
                    // The zone is saved as active for the whole day.
                    jsonSafeZona.put("time", "00:00-23:59");
                    jsonSafeZona.put("lat", lat);
                    jsonSafeZona.put("lon", lon);
                    Utils.logData("safeZona radius is "+rad);
                    jsonSafeZona.put("radius", rad);
                    jsonSafeZona.put("active", 1);

                    sendZonaSettings(key, jsonSafeZona);
                }catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        });
    }// END ON onCreate METHOD

    /**
     * Requests the map asynchronously; the callback stores it, picks a zoom from the radius so the
     * circle fits on screen, and draws the first circle at the camera centre. Until the callback
     * runs googleMap stays null, which every redraw path checks.
     */
    private void initilizeMap() {

        if (googleMap == null) {
            ((MapFragment) getFragmentManager().findFragmentById(
                    R.id.map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;

                    // Larger zones get a wider view: a 0.5 km radius gives zoom 16, 1.5 km gives
                    // 14, 2.5 km gives 13, and 3 km or more gives 12.
                    if (radius < 1) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LastPosition, 16));
                    }
                    else if (radius < 2) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LastPosition, 14));
                    }
                    else if(radius < 3){
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LastPosition,13));
                    }
                    else{
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LastPosition,12));
                    }

                    Utils.logData("should add circle radius="+radius);
                    CircleOptions circleOptions = new CircleOptions()
                            .center(googleMap.getCameraPosition().target)
                            .radius(radius* 1000)
                            .fillColor(blueTransparentColor)
                            .strokeColor(blueTransparentColor)
                            .strokeWidth(5);
                    googleMap.addCircle(circleOptions);

                    if (googleMap == null) {
                        new CustomToast().showToast(SaveZoneActivity.this, getResources().getString(R.string.error), true);
                    }
                }
            });
        }
    } //END ON initilizeMap METHOD

    @Override
    protected void onResume() {
        super.onResume();
        // Called again on resume; the null check inside skips a new request once the map is set.
        initilizeMap();

        showTooltip();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Redraws before passing each touch event on, so while the user drags the map the circle
        // moves to the new camera centre.
        if (googleMap == null) return super.dispatchTouchEvent(ev);
        googleMap.clear();
        CircleOptions circleOptions = new CircleOptions()
                .center(googleMap.getCameraPosition().target)
                .radius(radius * 1000)
                .fillColor(blueTransparentColor)
                .strokeColor(blueTransparentColor)
                .strokeWidth(5);
        googleMap.addCircle(circleOptions);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events redraw the circle the same way before normal dispatch.
        if (googleMap == null) return super.dispatchKeyEvent(event);
        googleMap.clear();
        CircleOptions circleOptions = new CircleOptions()
                .center(googleMap.getCameraPosition().target)
                .radius(radius * 1000)
                .fillColor(blueTransparentColor)
                .strokeColor(blueTransparentColor)
                .strokeWidth(5);
        googleMap.addCircle(circleOptions);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Sends the zone as a save-settings request with watch id, key and the JSON as query values.
     * When isok is true the shared info object is updated for the matching key, the map fragment
     * redraws its safe zones, and the screen closes; otherwise an error toast appears and the
     * screen stays open.
     */
    private void sendZonaSettings(final String key, final JSONObject jsonSafeZone) {

        String url = Utils.baseUrl + "watch/"+"save-settings"+"?id=" + Utils.getWatchId() + "&key="+key+"&val="+jsonSafeZone.toString();
        MyVolley.requestJSONObject(url, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.logData("watch isok " + response.optBoolean("isok", false));
                        Utils.logData("settings onresponse");
                        if (response.optBoolean("isok", false)) {
                            if (key.equals("safe_zone_1"))
                                info.setSafe_zone_1(jsonSafeZone.toString());
                            if (key.equals("safe_zone_2"))
                                info.setSafeZone2(jsonSafeZone.toString());

                            FragmentMapPath.drawSafeZonas();

                            MyVolley.init(getApplicationContext());
                            finish();
                        } else {
                            new CustomToast().showToast(SaveZoneActivity.this, getResources().getString(R.string.error), true);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {

                        Utils.getErrorResponse(SaveZoneActivity.this, arg0, LOG, new CustomToast(), "");

                        Utils.logData("onErrorResponse");
                        arg0.printStackTrace();
                    }
                },new HashMap<>(), true, true

        );
    }


    /**
     * Builds the zone tooltip from the custom layout; its dismiss listener adds one to the count
     * stored under TOOLTIP_KEY, treating a missing count as 1 so the first dismissal stores 2, and
     * calls showTooltip again. If building throws, another attempt is scheduled after 350 ms.
     */
    private void showTooltip(){
        try {
              new SimpleTooltip.Builder(this).
                    animated(true)
                    .transparentOverlay(false)
                    .dismissOnOutsideTouch(false)
                    .focusable(false)
                    .arrowColor(Color.WHITE)
                    .contentView(R.layout.tooltip_custom, R.id.tv_text)
                    .onDismissListener(new SimpleTooltip.OnDismissListener() {
                        @Override
                        public void onDismiss(SimpleTooltip tooltip) {
                            Preferences.putInt(SaveZoneActivity.this, TOOLTIP_KEY, Preferences.getInt(SaveZoneActivity.this, TOOLTIP_KEY, 1) + 1);
                            showTooltip();
                        }
                    });
            if (myTooltip != null){
                myTooltip.isShowing();
            }
        } catch (Exception e) {
            e.printStackTrace();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTooltip();
                }
            }, 350);
        }
    }


}
