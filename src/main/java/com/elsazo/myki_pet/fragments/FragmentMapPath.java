/*
 * Shows a watch's recorded positions for one day as markers on a Google map. The user can pick
 * another day, thin out points that barely moved, replay the points one at a time at three speeds,
 * and view or toggle two safe zones drawn as circles. onCreateView builds the view and calls
 * getAllDays, whose response fills today's points and the day lists; choosing a day calls
 * getDatePositions, and each result passes through checkMagnetMarkers into updateMarkers.
 * selectedDay is the current list that filtering, drawing and replay all read, while the static
 * map, view and circles are shared with the static drawSafeZonas, which updateMarkers calls after
 * each map clear. Data and map arrive independently, so onMapLoaded redraws whatever points are
 * already loaded.
 */
package com.elsazo.myki_pet.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.elsazo.myki_pet.CustomToast;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.activities.MainActivity;
import com.elsazo.myki_pet.activities.SaveZoneActivity;
import com.elsazo.myki_pet.items.ItemPath;
import com.elsazo.myki_pet.volley.MyVolley;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs inside a BaseTabsActivity, since setUserVisibleHint casts the host to it; it is its own
 * day-list click listener and map-loaded callback, and both are registered in onCreateView.
 */
public class FragmentMapPath extends Fragment implements AdapterView.OnItemClickListener, GoogleMap.OnMapLoadedCallback {
    private RelativeLayout rlPlayMarkers, rlMagnet, rlSaveZone1, rlSaveZone2;
    private ImageView ivPlay, ivMagnet;
    /**
     * Shared fill and stroke colour of both safe zone circles; it is static because drawSafeZonas
     * is static.
     */
    private static int blueTransparentColor = Color.parseColor("#666BCCFF");

    /**
     * Tracks whether the day list is open; the header row toggles it, and picking a day sets it
     * back to false.
     */
    private boolean daysVisibility = false;
    private RelativeLayout rlListDown;
    private TextView txtDays,txtSelectedDay;
    private ListView lvDays;
    /**
     * Day labels in dot-separated day.month.year form, or the today_text string for the current
     * date; getDatePositions parses these labels back into a request date.
     */
    private List<String> days = new ArrayList<String>();
    /**
     * Display labels at the same indexes as days (a day number plus month name, or today_text).
     * This list backs the list adapter, and onItemClick reads both lists with one position, so
     * they must keep the same length and order.
     */
    private List<String> daysConverted = new ArrayList<>();

    /**
     * Points of the day being shown. getAllDays and getDatePositions replace this reference with a
     * fresh list rather than clearing it, and filtering, drawing and replay read whichever list it
     * holds at that moment.
     */
    private ArrayList<ItemPath> selectedDay = new ArrayList<>();
    private static final String LOG = "FragmentMapPath";
    private CameraUpdate cu;
    private int  mInterval = 1000; // 1 second by default, changed by the play speed
    private Handler mHandler;
    private String selectedDate = "";
    private boolean isVisible = true;
    private static ToggleButton tbSaveZona1, tbSaveZona2;
    private Activity activity;
    /**
     * Set true on each view creation and cleared at the end of drawSafeZonas; while it is true,
     * the safe zone toggle listeners send nothing to the server.
     */
    public static boolean firstTime = true;
    /**
     * The inflated root view, kept static so the static drawSafeZonas can find the toggles in it;
     * each onCreateView replaces it.
     */
    private static View v;
    private CustomToast myToast;
    ////tooltip


    private SimpleTooltip.Builder myTooltipBuilder;
    private SimpleTooltip tooltipNext, myTooltip, tooltipSkip;
    private final String TOOLTIP_KEY = "tooltipcount_map_path";
    /**
     * Set when getMapAsync delivers the map and null until then; static so drawSafeZonas can add
     * circles to it.
     */
    private static GoogleMap map;
    /**
     * Replay state. start is true while no replay runs, speed is the play button's step (1, 2, 3,
     * then 999), and markerNumber is the index of the next point to drop; stopRepeatingTask resets
     * all three.
     */
    private boolean start = true;
    private int speed = 1;
    private int markerNumber = 0;
    /**
     * Circles currently on the map for each zone, kept so drawSafeZonas can remove them before
     * drawing new ones.
     */
    private static Circle circle1, circle2;

    /**
     * Last centre and radius parsed from each zone's JSON by drawSafeZonas.
     */
    private static double lat1, lat2, radius1, radius2, long1, long2;


    /**
     * Builds the view, wires the controls and starts loading the day list. If the shared info is
     * missing, it opens MainActivity, finishes the host and returns no view, so none of the setup
     * below runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(BaseTabsActivity.info == null) {
            Utils.logData("info is null");
            Intent intent = new Intent(activity, MainActivity.class);
            startActivity(intent);
            activity.finish();
            return null;
        }
        myToast = new CustomToast();
        // Reset on each view creation, so that toggles set during setup and the first
        // drawSafeZonas run do not trigger saves.
        firstTime = true;
        // The static view may still be attached from an earlier creation, so it is detached from
        // its parent before a new view takes its place.
        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null)
                parent.removeView(v);
        }
        v = inflater.inflate(R.layout.fragment_map_path, container, false);
        rlSaveZone1 = v.findViewById(R.id.rl_savezone1);
        rlSaveZone2 = v.findViewById(R.id.rl_savezone2);
        txtDays = v.findViewById(R.id.txt_chosed_day);
        rlPlayMarkers = v.findViewById(R.id.rl_play);
        rlMagnet = v.findViewById(R.id.rl_magnet);
        ivPlay = v.findViewById(R.id.iv_play);
        ivMagnet = v.findViewById(R.id.iv_magnet);
        // Both names point at the same TextView; txtSelectedDay is the one the request callbacks
        // and onItemClick write to.
        txtSelectedDay = txtDays;

        // Emptied before getAllDays refills it, so a recreated view on the same fragment does not
        // list the previous day labels twice.
        daysConverted.clear();

        getAllDays();

        lvDays = v.findViewById(R.id.lv_days_moves);
        // The adapter is given the daysConverted list itself, which the getAllDays response fills
        // later.
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(activity, R.layout.item_days_picker, R.id.txt_days, daysConverted);
        lvDays.setAdapter(dayAdapter);
        lvDays.setOnItemClickListener(this);
        mHandler = new Handler();
        rlListDown = v.findViewById(R.id.rl_currnet_day);
        // Tapping the current-day row opens or closes the day list.
        rlListDown.setOnClickListener(view -> {
            if (!daysVisibility) {
                daysVisibility = true;
                lvDays.setVisibility(View.VISIBLE);
            } else {
                daysVisibility = false;
                lvDays.setVisibility(View.GONE);
            }
        });
        // Each tap on the play control moves one step through the speed cycle in startMarkerPlay.
        rlPlayMarkers.setOnClickListener(view -> startMarkerPlay());

        // Magnet filtering is on when the preference has never been saved.
        magnet = Preferences.getBoolean(activity, "Magnet", true);
        if (magnet) {
            ivMagnet.setImageDrawable(activity.getResources().getDrawable(R.drawable.magnet_on));
        } else {
            ivMagnet.setImageDrawable(activity.getResources().getDrawable(R.drawable.magnet_off));
        }

        // Toggling the filter saves the choice, cancels any replay and redraws the whole day with
        // the new setting; checkMagnetMarkers also swaps the magnet icon when the day has more
        // than one point.
        rlMagnet.setOnClickListener(view -> {
            magnet = !magnet;
            Preferences.putBoolean(activity, "Magnet", magnet);
            stopRepeatingTask();
            updateMarkers(checkMagnetMarkers(selectedDay));
        });

        // The map lives in a child fragment of this layout, so it is looked up through the child
        // fragment manager.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        // The map arrives asynchronously, possibly after the position data; onMapLoaded then draws
        // whatever selectedDay holds by that time.
        mapFragment.getMapAsync(googleMap -> {
            map = googleMap;
            map.setOnMapLoadedCallback(FragmentMapPath.this);

        });

        //safezone 1

        Utils.logData("123 onCreateView");
        // Both zone toggles start from the active flag in the cached zone JSON; a string that
        // fails to parse leaves the toggle unchecked.
        if (BaseTabsActivity.info != null) {
            String safe_zone_1 = BaseTabsActivity.info.getSafe_zone_1();
            tbSaveZona1 = v.findViewById(R.id.tb_savezone1);
            Utils.logData("safe zone 1  " + safe_zone_1);
            JSONObject object;
            try {
                object = new JSONObject(safe_zone_1);
                // A missing active key counts as 0, meaning inactive.
                if (object.optInt("active", 0) == 0)
                    tbSaveZona1.setChecked(false);
                else tbSaveZona1.setChecked(true);
            } catch (JSONException e) {
                tbSaveZona1.setChecked(false);
                e.printStackTrace();
            }

            String safeZone2 = BaseTabsActivity.info.getSafeZone2();
            tbSaveZona2 = v.findViewById(R.id.tb_savezone2);
            Utils.logData("safe zone 2  " + safeZone2);
            try {
                object = new JSONObject(safeZone2);
                if (object.optInt("active", 0) == 0)
                    tbSaveZona2.setChecked(false);
                else tbSaveZona2.setChecked(true);
            } catch (JSONException e) {
                e.printStackTrace();
                tbSaveZona2.setChecked(false);
            }

            // The zone JSON is the one currently cached in info, with only "active" replaced.
            tbSaveZona1.setOnCheckedChangeListener((compoundButton, b) -> {
                // The listener also fires when setChecked changes the state in code, so firstTime
                // keeps the initial state from being sent back to the server.
                if (!firstTime) {
                    try {
                        JSONObject newObject = new JSONObject(BaseTabsActivity.info.getSafe_zone_1());
                        newObject.remove("active");
                        newObject.put("active", b ? 1 : 0);
                        sendNewSettings("safe_zone_1", newObject, tbSaveZona1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            tbSaveZona2.setOnCheckedChangeListener((compoundButton, b) -> {
                if (!firstTime) {
                    try {
                        JSONObject newObject = new JSONObject(BaseTabsActivity.info.getSafeZone2());
                        newObject.remove("active");
                        newObject.put("active", b ? 1 : 0);
                        sendNewSettings("safe_zone_2", newObject, tbSaveZona2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Tapping a zone row opens SaveZoneActivity to edit that zone.
            rlSaveZone1.setOnClickListener(view -> setSaveZona1());

            rlSaveZone2.setOnClickListener(view -> setSaveZona2());
        }

        return v;
    }

    /**
     * Keeps the host activity, which the later resource lookups, preference calls and request
     * callbacks in this fragment use; it is set before onCreateView runs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Loads today's points and the list of days that have history in one request. The response is
     * handled later: today's points go into a new selectedDay, labels go into days and
     * daysConverted, and then the first available data is drawn.
     */
    private void getAllDays() {
        // A new list rather than a cleared one, so a list still held by an earlier
        // getDatePositions callback is left untouched.
        selectedDay = new ArrayList<>();
        days.clear();
        String url = Utils.baseUrl + "watch/history/position?id=" + Utils.getWatchId();
        Utils.logData("url for getDays " + url);
        MyVolley.requestJSONObject(
                url,
                response -> {
                    Utils.logData("markers 2");
                    JSONArray array;
                    // Nothing is parsed or drawn unless isok is true.
                    if (response.optBoolean("isok", false)) {
                        JSONObject data = response.optJSONObject("data");
                        // Points of the current day come in the today array; each keeps its
                        // timestamp string, coordinates and type.
                        array = data.optJSONArray("today");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject collection = array.optJSONObject(i);
                            ItemPath itemPath = new ItemPath();
                            itemPath.setTakenAt(collection.optString("takenat"));
                            itemPath.setLatitude(collection.optDouble("latitude"));
                            itemPath.setLongitude(collection.optDouble("longitude"));
                            itemPath.setType(collection.optString("type"));
                            Utils.logData("new position for today");
                            selectedDay.add(itemPath);
                        }
                        // dateFormat gives the current date in the same yyyy-MM-dd form as the
                        // server's day strings, so today can be recognised; sdfDay yields the full
                        // month name in the device language.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        SimpleDateFormat sdfDay = new SimpleDateFormat("MMMM", Locale.getDefault());
                        Date date = new Date();
                        String currentDate = dateFormat.format(date);

                        array = data.optJSONArray("days");
                        for (int i = 0; i < array.length(); i++) {
                            String year, month, day;
                            JSONObject object = array.optJSONObject(i);
                            Utils.logData("days in path " + array.optJSONObject(i));
                            String dDate = object.optString("day", "");
                            // Entries equal to 0000-00-00 are skipped and added to neither list,
                            // which keeps the two lists aligned.
                            if (!dDate.equals("0000-00-00")) {
                                String[] newDate = dDate.split("-");
                                year = newDate[0];
                                month = newDate[1];
                                day = newDate[2];
                                // The current day is stored as today_text in both lists;
                                // getDatePositions turns that label back into the current date.
                                if (currentDate.equals(dDate)) {
                                    days.add(activity.getResources().getString(R.string.today_text));
                                    daysConverted.add(activity.getResources().getString(R.string.today_text));
                                } else {
                                    // For year-month-day parts Y, M and D, days gets D.M.Y and
                                    // daysConverted gets D followed by the name of month M.
                                    days.add(day + "." + month + "." + year);
                                    // Only the month name is read from this Date; the month index
                                    // is the one-based month minus one because Date counts months
                                    // from zero.
                                    daysConverted.add(day + " " + sdfDay.format(new Date(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day))));
                                }
                            }
                        }
                        // Setting the header to today_text sits in its own try block, so a failed
                        // lookup does not stop the drawing below.
                        try {
                            txtSelectedDay.setText(activity.getResources().getString(R.string.today_text));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Utils.logData("markers 3" + selectedDay.toString());
                        // Fallback order: today's points first, then the first listed day, and
                        // otherwise a whole-world view at zoom 1 once the map is there.
                        if (selectedDay.size() > 0) {
                            stopRepeatingTask();
                            updateMarkers(checkMagnetMarkers(selectedDay));
                        } else if (days.size() > 0) {
                            getDatePositions(days.get(0));
                            txtSelectedDay.setText(daysConverted.get(0));
                        } else if (map != null) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 1));

                        }
                    }

                },
                error -> {
                    // On failure the error is reported through Utils.getErrorResponse, and the
                    // lists keep whatever they held before.
                    Utils.getErrorResponse(activity, error, LOG, myToast, "");
                    Utils.logData("onErrorResponse");
                    error.printStackTrace();
                },
                new HashMap<>(), true, true);
    }

    /**
     * Stops replay callbacks and cancels the refresh timer, so neither runs after the view is
     * gone.
     */
    @Override
    public void onDestroyView() {
        stopRepeatingTask();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroyView();
    }

    /**
     * Loads the tapped day, whose position indexes both days and daysConverted. The list closes
     * and any replay is reset at once, while the new points are drawn only when the request
     * answers.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Utils.logData("on selected day clicked");
        selectedDate = days.get(position);
        getDatePositions(selectedDate);
        txtSelectedDay.setText(daysConverted.get(position));
        daysVisibility = false;
        lvDays.setVisibility(View.GONE);
        stopRepeatingTask();
    }

    /**
     * Requests one day's points. A label equal to today_text asks for the current date; any other
     * label is expected in day.month.year form.
     */
    private ArrayList<ItemPath> getDatePositions(String date) {
        Utils.logData("date= " + date);
        String pDate = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        pDate = dateFormat.format(new Date());
        if (!date.equals(activity.getResources().getString(R.string.today_text))) {
            try {
                // The dot-split parts are reversed, so a label D.M.Y is sent as Y-M-D.
                String[] newDate = date.split("\\.");
                pDate = newDate[2] + "-" + newDate[1] + "-" + newDate[0];
            } catch (Exception e) {
                e.printStackTrace();
                // A label with fewer than three parts throws here, and the request then goes out
                // with an empty day value.
                pDate = "";
            }
        }
        String url = Utils.baseUrl + "watch/history/position?id=" + Utils.getWatchId() + "&day=" + pDate;
        Utils.logData("gateDatePositions url " + url);
        // The returned list is still empty when this method returns. It is filled later by the
        // response callback; a late answer for an earlier day fills only its own list.
        selectedDay = new ArrayList<>();
        final ArrayList<ItemPath> dayList = selectedDay;

        MyVolley.requestJSONObject(
                url,
                response -> {
                    JSONArray array;
                    JSONObject object;
                    Utils.logData("watch isok " + response.optBoolean("isok", false));
                    if (response.optBoolean("isok", false)) {
                        try {
                            object = response.getJSONObject("data");
                            array = object.getJSONArray("day");
                            for (int i = 0; i < array.length(); i++) {
                                Utils.logData("position found");
                                JSONObject collection = array.optJSONObject(i);
                                ItemPath itemPath = new ItemPath();
                                itemPath.setTakenAt(collection.optString("takenat"));
                                itemPath.setLatitude(collection.optDouble("latitude"));
                                itemPath.setLongitude(collection.optDouble("longitude"));
                                itemPath.setType(collection.optString("type"));
                                dayList.add(itemPath);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Draws from the field rather than from dayList, so the markers shown are
                    // those of the most recently requested day; this runs even when isok was false
                    // or nothing was added.
                    updateMarkers(checkMagnetMarkers(selectedDay));
                },
                error -> {
                    Utils.getErrorResponse(activity, error, LOG, myToast, "");
                    error.printStackTrace();
                },
                new HashMap<>(), true, true);
        return selectedDay;
    }

    /**
     * Redraws the map from scratch: it clears the map, puts the safe zones back (clearing removes
     * their circles too), adds one marker per point and moves the camera to fit them. Without a
     * map, each addMarker throws and is caught, so nothing is drawn until onMapLoaded calls this
     * again.
     */
    private void updateMarkers(ArrayList<ItemPath> list) {
        Utils.logData("markers 1");
        try {
            if (map != null)
                map.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        drawSafeZonas();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int p = 0; p < list.size(); p++) {
            // Each point has its own try block, so a point that fails, for example one with a
            // timestamp shorter than 10 characters, is skipped and the rest are still drawn.
            try {
                ItemPath positions = list.get(p);
                Utils.logData("marker date is " + positions.getTakenAt());
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(positions.getLatitude(), positions.getLongitude())).title(positions.getTakenAt().substring(10)));
                builder.include(marker.getPosition());
                // The icon is chosen by type, compared case-insensitively: gprs and wifi have
                // their own icons, and any other type gets the GPS icon.
                if (positions.getType().equalsIgnoreCase("gprs")) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_gprs));
                } else if (positions.getType().equalsIgnoreCase("wifi")) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_wifi_pink));
                } else {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_gps2));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // The bounds cover every drawn marker with 150 pixels of padding; with no points,
            // build() throws and the exception is caught, so the camera does not move.
            cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
            if (list.size() > 0)
                map.animateCamera(cu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the play button as a four-step cycle. The first tap starts a replay, if none is
     * running and the day has points, and sets 1000 ms per point; the next taps switch to 500 ms
     * and then 250 ms; the fourth tap stops the replay and redraws the full day, which also resets
     * speed to 1.
     */
    private void startMarkerPlay() {
        if (start && selectedDay.size() > 0) {
            Utils.logData("markers 1");
            // Clears the map so the points reappear one at a time; the safe zones are put back
            // when the replay stops.
            map.clear();
            startRepeatingTask();
            start = false;
        }
        if (speed == 1) {
            Utils.logData("markers 2");
            ivPlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.film_21));
            updateStatus(1000);
            speed++;

        } else if (speed == 2) {
            Utils.logData("markers 3");
            ivPlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.film_22));
            updateStatus(500);
            speed++;

        } else if (speed == 3) {
            Utils.logData("markers 4");
            ivPlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.film_23));
            updateStatus(250);
            speed = 999;

        } else if (speed == 999) {
            stopRepeatingTask();
            updateMarkers(checkMagnetMarkers(selectedDay));
        }
    }

    /**
     * One replay step: it drops the next point of the filtered day as a marker with its info
     * window open, then schedules itself again after mInterval. Markers from earlier steps stay on
     * the map, and when markerNumber reaches the end of the list the replay stops and its state is
     * reset.
     */
    private Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // The list is filtered again on every step, using the current magnet setting and the
            // current selectedDay.
            ArrayList<ItemPath> list = checkMagnetMarkers(selectedDay);
            if (markerNumber < list.size()) {
                try {
                    Utils.logData("markerNUmber is " + markerNumber);
                    ItemPath positions = list.get(markerNumber);
                    // The index advances before the marker is added, so a point that fails inside
                    // the try block is skipped rather than retried.
                    markerNumber++;

                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(positions.getLatitude(), positions.getLongitude()))
                            .title(positions.getTakenAt().substring(11)));
                    Utils.logData("marker is title shown "+marker.isInfoWindowShown());
                    if (positions.getType().equalsIgnoreCase("gprs")) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_gprs));
                        marker.showInfoWindow();
                    } else if (positions.getType().equalsIgnoreCase("wifi")) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_wifi_pink));
                        marker.showInfoWindow();
                    } else {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_gps2));
                        marker.showInfoWindow();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Rescheduling sits outside the try block, so the replay continues after a failing
                // point.
                mHandler.postDelayed(mStatusChecker, mInterval);
            } else {
                stopRepeatingTask();
                Utils.logData("markers 6");
            }
        }
    };

    /**
     * Runs the first step at once on the calling thread; each step then posts the next one to
     * mHandler.
     */
    private void startRepeatingTask() {
        mStatusChecker.run();
    }

    /**
     * Returns replay to its idle state and redraws the safe zones. Exceptions are caught, so the
     * call does not throw while the view fields are unset, for example from onDestroyView after
     * onCreateView returned early.
     */
    private void stopRepeatingTask() {
        try {
            start = true;
            speed = 1;
            markerNumber = 0;
            ivPlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.film_2));
            // Removing pending callbacks ends the chain of steps, since each step runs only when
            // the previous one posted it.
            mHandler.removeCallbacks(mStatusChecker);
            drawSafeZonas();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The new interval takes effect at the next postDelayed; a step that is already scheduled
     * keeps its delay.
     */
    private void updateStatus(int interval) {
        mInterval = interval;
    }

    /**
     * Magnet setting, loaded from the Magnet preference in onCreateView and read by
     * checkMagnetMarkers.
     */
    private boolean magnet = false;


    ///send new safezones

    private void sendNewSettings(String key, JSONObject object, View view) {
        // Saves one watch setting by sending the key and the JSON text as URL parameters. The
        // toggle stays disabled until the request ends, whether it succeeds or fails; on success
        // the cached info gets the new JSON and the zones are redrawn.
        if (view != null) view.setEnabled(false);
        String url = Utils.baseUrl + "watch/save-settings?id=" + Utils.getWatchId() +
                "&key=" + key + "&val=" + object.toString();
        Utils.logData("limit&zonas url " + url);
        MyVolley.requestJSONObject(
                url,
                response -> {
                    if (view != null) view.setEnabled(true);
                    // Only an isok answer updates the cached info; otherwise the toggle keeps its
                    // new state while info still holds the old JSON.
                    if (response.optBoolean("isok", false)) {
                        try {
                            myToast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);

                        } catch (Exception e) {
                            Utils.logData("exception in toast " + e.toString());
                        }
                        // drawSafeZonas reads the zone back from info and calls setChecked with
                        // the value the toggle already has, which does not fire the toggle
                        // listener again.
                        if (key.equals("safe_zone_1")) {
                            BaseTabsActivity.info.setSafe_zone_1(object.toString());
                            drawSafeZonas();
                        }
                        if (key.equals("safe_zone_2")) {
                            BaseTabsActivity.info.setSafeZone2(object.toString());
                            drawSafeZonas();
                        }
                    }
                },
                error -> {
                    if (view != null) view.setEnabled(true);
                    Utils.getErrorResponse(activity, error, LOG, myToast, "");
                    Utils.logData("onErrorResponse");
                    error.printStackTrace();
                },
                new HashMap<>(), true, true);
    }

    /**
     * Opens SaveZoneActivity for zone 1, passing the toggle's state as active (1 or 0) and the
     * settings key to edit.
     */
    private void setSaveZona1() {
        Intent intent = new Intent(activity, SaveZoneActivity.class);
        intent.putExtra("active", tbSaveZona1.isChecked() ? 1 : 0);
        intent.putExtra("key", "safe_zone_1");
        startActivity(intent);
    }

    /**
     * Same as setSaveZona1, for the second zone and its toggle.
     */
    private void setSaveZona2() {
        Intent intent = new Intent(activity, SaveZoneActivity.class);
        intent.putExtra("active", tbSaveZona2.isChecked() ? 1 : 0);
        intent.putExtra("key", "safe_zone_2");
        startActivity(intent);
    }

    /**
     * Redraws both safe zones from the JSON cached in BaseTabsActivity.info and sets the toggles
     * to each zone's active flag. It uses only static state (view, map, circles), so info and v
     * must already be set. Both old circles are removed first, each zone gets a new circle that is
     * removed again if the zone is inactive, and clearing firstTime at the end enables saving from
     * the toggles.
     */
    public static void drawSafeZonas() {
        //safezone 1

        String safe_zone_1 = BaseTabsActivity.info.getSafe_zone_1();
        // The toggle is looked up again in the current static view, so it refers to the latest
        // inflated layout.
        tbSaveZona1 = v.findViewById(R.id.tb_savezone1);
        JSONObject object;
        Utils.logData("safe zone 1  " + safe_zone_1);
        if (circle1 != null) circle1.remove();
        if (circle2 != null) circle2.remove();
        try {
            // If zone 1's JSON fails to parse, its circle stays removed and its toggle is left as
            // it was.
            object = new JSONObject(safe_zone_1);
            lat1 = object.optDouble("lat");
            long1 = object.optDouble("lon");
            radius1 = object.optDouble("radius");
            // The radius value is multiplied by 1000 for the circle, so a radius of 0.5 becomes
            // 500 metres.
            CircleOptions circleOptions = new CircleOptions()
                    .center(new LatLng(lat1, long1))
                    .radius(radius1 * 1000) // In meters
                    .fillColor(blueTransparentColor)
                    .strokeColor(blueTransparentColor)
                    .strokeWidth(5);
            // Without a map no circle is added, but the toggle is still updated below.
            try {
                if (map != null) {
                    circle1 = map.addCircle(circleOptions);
                }
            } catch (Exception e) {
            }
            // An inactive zone keeps no circle; the circle just added is removed at once.
            if (object.optInt("active", 0) == 0) {
                tbSaveZona1.setChecked(false);
                if (circle1 != null) circle1.remove();
            } else {
                tbSaveZona1.setChecked(true);
            }
        } catch (JSONException e) {
            Utils.logData("Json exception safe zone 1");
            e.printStackTrace();
        }

//safezone 2

        String safeZone2 = BaseTabsActivity.info.getSafeZone2();
        tbSaveZona2 = v.findViewById(R.id.tb_savezone2);
        Utils.logData("safe zone 2  " + safeZone2);
        try {
            // Zone 2 follows the same steps; its old circle was already removed at the top, so a
            // parse failure here leaves no circle for it.
            object = new JSONObject(safeZone2);
            lat2 = object.optDouble("lat");
            long2 = object.optDouble("lon");
            radius2 = object.optDouble("radius");
            CircleOptions circleOptions = new CircleOptions()
                    .center(new LatLng(lat2, long2))
                    .radius(radius2 * 1000) // In meters
                    .fillColor(blueTransparentColor)
                    .strokeColor(blueTransparentColor)
                    .strokeWidth(5);
            try {
                if (map != null)
                    circle2 = map.addCircle(circleOptions);
            } catch (Exception e) {
            }
            if (object.optInt("active", 0) == 0) {
                tbSaveZona2.setChecked(false);
                if (circle2 != null) circle2.remove();
            } else {
                tbSaveZona2.setChecked(true);
            }
        } catch (JSONException e) {
            Utils.logData("Json exception safe zone 2");
            e.printStackTrace();
        }
        // Cleared only at the end, so the toggle changes made by the first run above are not sent
        // to the server.
        firstTime = false;
    }

    /**
     * Registered on the map in the getMapAsync callback of onCreateView.
     */
    @Override
    public void onMapLoaded() {
        // Draws the points that arrived before the map was ready.
        updateMarkers(checkMagnetMarkers(selectedDay));
    }

    /**
     * Applies the saved map type on each resume: 1, which is also the default, selects the normal
     * map, and any other value selects satellite.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {
            if (Preferences.getInt(activity, "map_type", 1) == 1) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
        Utils.logData("on resume");
    }

    /**
     * Runs when the tab is shown or hidden. Showing it refreshes the host's info, starts the
     * refresh timer and shows the tooltip; hiding it cancels the timer and closes any open
     * tooltip.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Utils.logData("123 onsetUserVisibleHint " + isVisibleToUser);
        isVisible = isVisibleToUser;
        // getInfo is called on the host cast to BaseTabsActivity; a failing cast or call is caught
        // and logged.
        if (isVisibleToUser) {
            try {
                ((BaseTabsActivity) activity).getInfo(false, true);
                Utils.logData("Update info()");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The cancelled timer is dropped so that a later show creates a fresh one, because a
        // cancelled Timer cannot schedule again.
        if (!isVisibleToUser) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } else if (timer == null && isVisibleToUser) {
            // schedule with a delay runs once: 30*60*1000 = 1,800,000 ms, which is 30 minutes
            // after the tab became visible. Hiding the tab or destroying its view cancels it.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isVisible) {
                        try {
                            ((BaseTabsActivity) activity).startPosition = 1;
                            ((BaseTabsActivity) activity).getInfo(true, true);
                            Utils.logData("Update info()");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 30*60*1000);

        }

        if (BaseTabsActivity.info != null) {
            if (BaseTabsActivity.info.getSafe_zone_1().equals("") && tbSaveZona1 != null)
                tbSaveZona1.setChecked(false);
            if (BaseTabsActivity.info.getSafeZone2().equals("") && tbSaveZona2 != null)
                tbSaveZona2.setChecked(false);
        }

        // Make sure that we are currently visible
        if (isVisibleToUser) {
            showTooltip();
        } else {
            // Close all tooltips
            try {
                // Each open tooltip is closed with the count under TOOLTIP_KEY read before and
                // written back after, so a dismiss listener that increments the count leaves it
                // unchanged.
                if (tooltipSkip != null && tooltipSkip.isShowing()) {
                    int val = Preferences.getInt(v.getContext(), TOOLTIP_KEY, 1);
                    tooltipSkip.dismiss();
                    Preferences.putInt(v.getContext(), TOOLTIP_KEY, val);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (myTooltip != null && myTooltip.isShowing()) {
                    int val = Preferences.getInt(v.getContext(), TOOLTIP_KEY, 1);
                    myTooltip.dismiss();
                    Preferences.putInt(v.getContext(), TOOLTIP_KEY, val);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (tooltipNext != null && tooltipNext.isShowing()) {
                    int val = Preferences.getInt(v.getContext(), TOOLTIP_KEY, 1);
                    tooltipNext.dismiss();
                    Preferences.putInt(v.getContext(), TOOLTIP_KEY, val);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Thins out points that barely moved when magnet is on. The first point is kept, and each
     * later point is compared with the last kept point and kept only if its latitude or longitude
     * differs by more than the threshold for its type: 0.0005 for GPS, 0.005 for GPRS and 0.002
     * for wifi, compared case-insensitively; other types are dropped. With magnet off, the input
     * list is returned unchanged, and the magnet icon is set only when there are at least two
     * points.
     */
    private ArrayList<ItemPath> checkMagnetMarkers(ArrayList<ItemPath> selectedDay) {
        if (selectedDay.size() > 1) {
            Utils.logData("selected date size is " + selectedDay.size());
            ArrayList<ItemPath> fin_list = new ArrayList<>();
            fin_list.add(selectedDay.get(0));
            // t is the index of the last kept point in fin_list, so each point is compared with a
            // kept point, not with the previous raw point.
            int t = 0;
            for (int i = 1; i < selectedDay.size(); i++) {
                Utils.logData("selectedDay.size() " + selectedDay.size() + " fin_list.size() " + fin_list.size() + " i " + i + " t " + t);
                float lat_new_point = (float) selectedDay.get(i).getLatitude();
                float lat_prev_point = (float) fin_list.get(t).getLatitude();
                float latdif = lat_new_point - lat_prev_point;
                float long_new_point = (float) selectedDay.get(i).getLongitude();
                float long_prev_point = (float) fin_list.get(t).getLongitude();
                float longdif = long_new_point - long_prev_point;
                // Example: a GPS point 0.0003 from the last kept point in latitude and 0.0007 in
                // longitude is kept, because 0.0007 > 0.0005; a GPRS point with the same offsets
                // stays under 0.005 and is dropped.
                if ((Math.abs(latdif) > 0.0005 ||
                        Math.abs(longdif) > 0.0005) &&
                        selectedDay.get(i).getType().equalsIgnoreCase("GPS")) {
                    fin_list.add(selectedDay.get(i));
                    t++;
                } else if ((Math.abs(latdif) > 0.005 ||
                        Math.abs(longdif) > 0.005) &&
                        selectedDay.get(i).getType().equalsIgnoreCase("GPRS")) {
                    fin_list.add(selectedDay.get(i));
                    t++;
                } else if ((Math.abs(latdif) > 0.002 ||
                        Math.abs(longdif) > 0.002) &&
                        selectedDay.get(i).getType().equalsIgnoreCase("wifi")) {
                    fin_list.add(selectedDay.get(i));
                    t++;
                }
            }
            if (magnet) {
                ivMagnet.setImageDrawable(activity.getResources().getDrawable(R.drawable.magnet_on));
                return fin_list;
            } else {
                ivMagnet.setImageDrawable(activity.getResources().getDrawable(R.drawable.magnet_off));
                return selectedDay;
            }
        }
        // With zero or one point there is nothing to thin, and the list comes back as given.
        return selectedDay;
    }

    //timer to update status tab
    private Timer timer;

    @Override
    public void onPause() {

        super.onPause();
    }

    ////////////////////tooltip

    private void showTooltip() {
        // Builds a tooltip setup whose dismiss listener raises the count under TOOLTIP_KEY by one
        // and then calls showTooltip again.
        try {
            myTooltipBuilder = new SimpleTooltip.Builder(v.getContext())
                    .animated(true)

                    .transparentOverlay(true)
                    .dismissOnOutsideTouch(false)
                    .focusable(false)
                    .arrowColor(Color.WHITE)
                    .contentView(R.layout.tooltip_custom, R.id.tv_text)
                    .onDismissListener(tooltip -> {
                        Preferences.putInt(v.getContext(), TOOLTIP_KEY, Preferences.getInt(v.getContext(), TOOLTIP_KEY, 1) + 1);
                        showTooltip();
                    });


            if (tooltipSkip != null && tooltipSkip.isShowing()) {
            }
            if (tooltipNext != null && tooltipNext.isShowing()) {
            }
            if (myTooltip != null && myTooltip.isShowing()) {
            }
        } catch(Exception e) {
            e.printStackTrace();
            // If building fails, for example while v is null, it tries again after 350 ms on a new
            // Handler.
            new Handler().postDelayed(() -> FragmentMapPath.this.showTooltip(), 350);
        }
    }

}
