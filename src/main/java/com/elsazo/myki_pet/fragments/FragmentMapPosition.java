/*
 * Shows the watch's last reported position on a map, with a marker drawn from the stored profile
 * picture, and a panel with report time, signal, fix type, battery, speed, distance to the phone
 * and banners for active device modes. All data comes from the shared BaseTabsActivity.info. A
 * Handler asks the activity to refresh it every mInterval ms while the tab is visible and resumed.
 * The activity's "image" and "DATA" broadcasts then trigger addMapMarker and updateInformation to
 * redraw. A HeadingKidDirection observer broadcasts "positionChanged" and "newDistance", which
 * rotate the orientation arrow and refresh the distance text. Anything that draws on the map needs
 * the map field, which is only set once the asynchronous onMapReady callback has run.
 */
package com.elsazo.myki_pet.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.elsazo.myki_pet.CustomToast;
import com.elsazo.myki_pet.HeadingKidDirection;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.items.WatchInfo;
import com.elsazo.myki_pet.volley.MyVolley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONObject;

/**
 * The spinner listener lets a map-type spinner switch between normal and satellite maps;
 * onItemSelected stores the choice and onResume applies it again.
 */
public class FragmentMapPosition extends Fragment implements
        AdapterView.OnItemSelectedListener {
    /**
     * Tag passed to Utils.getErrorResponse when a server request fails.
     */
    private final static String LOG = "FragmentMapPosition";
    Timer timer;
    Spinner spMap;
    /**
     * Last position drawn on the map. It is static, so a new instance of the fragment starts from
     * the value the previous one left. updateInformation compares it with info to decide whether
     * the camera moves.
     */
    private static LatLng currentPosition;
    /**
     * Posts mPositionChecker. It is created lazily by startRepeatingTask, and onCreateView only
     * starts polling while it is still null.
     */
    private Handler mHandler;
    /**
     * Delay in milliseconds between two refresh requests made by mPositionChecker.
     */
    private int mInterval = 5000; // 5 seconds
    private RelativeLayout rlBackground;
    private RelativeLayout rlCenterMarker;
    private TextView txtHour;
    private TextView txtGPRS;
    private TextView txtGPS;
    private TextView txtSpeed;
    private ImageView imgGPRS;
    private ImageView imgGPS;
    private ImageView imgBattery;
    private ImageView imgSpeed;
    private TextView txtBattery;
    private TextView txtDistance;
    /**
     * When true, addMapMarker draws a small fixed icon and the full orientation arrow is shown; a
     * map tap or a new profile image sets it back to false.
     */
    private boolean showOrientation = false;
    private RelativeLayout rlOrientation;
    ImageView ivFullOrientation;
    private ImageView ivSmallOrientation;
    /**
     * Mirrors setUserVisibleHint; onResume and the delayed CR callback restart polling only while
     * it is true.
     */
    private boolean isVisible = true;
    /**
     * Toggled by map taps to show or hide the info panel and the distance text.
     */
    private boolean isInfoVisible = true;
    /**
     * Keeps startRepeatingTask from starting a second chain of mPositionChecker runs. It is true
     * until a chain starts and is set true again by stopRepeatingTask.
     */
    private boolean isRepeatingTaskStoped = true;

    /**
     * Set on every visibility change; the next updateInformation that finds a map redraws the
     * marker once and then clears it.
     */
    private boolean initMarker = true;
    /**
     * True only until the first onCreateView finishes. It gates the offline dialog and the first
     * start of polling, and keeps setUserVisibleHint from starting polling before then.
     */
    private boolean isStart = true;
    /**
     * Zoom reused by moveCamera and by camera moves in updateInformation, so redraws keep the
     * level the user chose; 16 until the map reports its own.
     */
    private float zoom = 16;
    ImageView imgProfile;
    private ImageView imgSignal;
    ImageView ivMarkerBig;
    SimpleTooltip myTooltip;
    SimpleTooltip tooltipSkip;
    SimpleTooltip tooltipNext;
    /**
     * Runs the delayed re-enable of the center button after a successful CR request.
     */
    private Handler crHandler;
    private boolean destroyed;

    private RelativeLayout rlSleepMode;
    private RelativeLayout rlWatchedRemovedMode;
    private RelativeLayout rlBatterySaveMode;
    private RelativeLayout rlDndMode;
    private RelativeLayout rlAutoAnswerMode;

    CustomToast myToast;
    /**
     * Report time rewritten in onCreateView from the form Y-M-D T to D.M.Y T; if parsing fails it
     * keeps the raw string.
     */
    String formatedDate = "";
    /**
     * Semi-transparent red; the leading 66 is the alpha byte of Color.parseColor's #AARRGGBB form.
     * It is used for both fill and stroke of the accuracy circle.
     */
    int redTransparentColor = Color.parseColor("#66D11F1F");
    private SimpleTooltip.Builder myTooltipBuilder;

    /**
     * Preferences key that counts tooltip dismissals; MapPositionSkipTooltipDismissListener writes
     * the same literal key.
     */
    private final String TOOLTIP_KEY = "tooltipcount_main";
    /**
     * Formats kilometres with exactly two decimals. getNewDistance only uses it at 1000 m or more,
     * so 1234.5 m shows as 1.23.
     */
    DecimalFormat df = new DecimalFormat("#.00");

    /**
     * Non-null only while the heading observer runs. startOrientationObserver creates it and
     * registers watchHeadingReceiver; stopOrientationObserver stops it and clears it.
     */
    HeadingKidDirection startHeading;
    /**
     * Set in onAttach and used as the Context for resources, receivers, dialogs and preferences
     * throughout.
     */
    Activity activity;
    Bitmap bitmap = null;

    /**
     * Keeps the host activity, which every later callback depends on.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onStart() {
        Utils.logData("OnStart");
        super.onStart();
    }

    /**
     * Copy of the shared info refreshed by getPositionInformation and updateInformation. onResume
     * uses whether it is null to tell if a view was ever built.
     */
    WatchInfo info;

    /**
     * Registered in onCreateView and unregistered in onDestroyView. The filter also lists
     * "petChange", which matches neither branch below and is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new profile image: reload it from the path stored under the watch nickname,
            // reshape it and redraw the marker with it.
            if (intent.getAction().equals("image")) {
                try {
                    Utils.logData("BroadCast recieve");
                    String imgPath = Preferences.getString(activity, Utils.getWatchNickname(), "");
                    Utils.logData("profile image 2 is " + imgPath);
                    if (!imgPath.equals("")) {
                        try {
                            Utils.logData("Position 1");
                            // A failed load is only logged; the reshaping below still runs on
                            // whatever bitmap holds at that point.
                            bitmap = android.provider.MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse("file:///" + imgPath));

                        } catch (Exception e) {
                            Utils.logData("profile image exception occured 1" + e.toString());
                            e.printStackTrace();
                        }
                        // Three steps in this order, each taking the previous step's result,
                        // before the image is placed in the marker template.
                        bitmap = Utils.rotateBitmap(bitmap, imgPath);
                        bitmap = Utils.getQuadradBitmap(bitmap);
                        bitmap = Utils.getCroppedBitmap(bitmap);

                        try {
                            // Leaves orientation mode so addMapMarker renders the photo marker
                            // instead of the small icon.
                            showOrientation = false;
                            imgProfile.setImageBitmap(bitmap);
                            addMapMarker();
                            // Jumps, without animation, to the stored position at the current
                            // zoom.
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, zoom));
                        } catch (Exception e) {
                            Utils.logData("profile image exception occured 2" + e.toString());
                            e.printStackTrace();
                        }
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception x) {
                    Utils.logData("profile image exception occured 3" + x.toString());
                    x.printStackTrace();
                }

                // Runs even when the image steps failed, so the info panel still refreshes.
                try{
                    updateInformation();
                }catch (Exception e){
                    e.printStackTrace();
                }

            } else if (intent.getAction().equals("DATA")) {
                Utils.logData("On receive data");
                try{
                    addMapMarker();
                    updateInformation();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This local shadows the field info. Without it nothing can be drawn, so no view is
        // returned and the receiver below is never registered.
        WatchInfo info = BaseTabsActivity.info;
        Bitmap bitmap = null;
        if (info == null) {
            Utils.logData("info is null");
            return null;
        }

        // The action bar may be hidden by other screens, so it is shown again whenever this view
        // is built.
        if(activity != null && activity.getActionBar() != null){
            try{
                activity.getActionBar().show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        myToast = new CustomToast();

        // One registration per created view, balanced by the unregister in onDestroyView.
        IntentFilter filter = new IntentFilter();
        filter.addAction("image");
        filter.addAction("DATA");
        filter.addAction("petChange");
        activity.registerReceiver(receiver, filter);

        Utils.logData("123 onCreateView");
        destroyed = false;

        // v is static and may still sit in an earlier container; it is detached before a fresh
        // layout is inflated. If inflation throws, v keeps the previous view.
        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) parent.removeView(v);
        }
        try {
            v = inflater.inflate(R.layout.fragment_map_information, container,
                    false);
        } catch (InflateException e) {
        }


        rlBackground = v.findViewById(R.id.ll_background);
        rlCenterMarker = v.findViewById(R.id.rl_center_marker);
        txtHour = v.findViewById(R.id.txt_hour);
        txtGPRS = v.findViewById(R.id.txt_gprs);
        txtGPS = v.findViewById(R.id.txt_gps);
        txtSpeed = v.findViewById(R.id.txt_speed);
        txtBattery = v.findViewById(R.id.txt_battery);
        txtDistance = v.findViewById(R.id.txt_distance);
        imgGPRS = v.findViewById(R.id.iv_gprs);
        imgGPS = v.findViewById(R.id.iv_gps);
        imgBattery = v.findViewById(R.id.iv_battery);
        imgSpeed = v.findViewById(R.id.iv_speed);
        ivSmallOrientation = v.findViewById(R.id.iv_orientation);
        ivFullOrientation = v.findViewById(R.id.iv_full_orientation);
        rlOrientation = v.findViewById(R.id.rl_orientation);
        rlSleepMode = v.findViewById(R.id.rl_sleeping_mode);
        rlWatchedRemovedMode = v.findViewById(R.id.rl_watch_removed_mode);
        rlBatterySaveMode = v.findViewById(R.id.rl_battery_saving_mode);
        rlDndMode = v.findViewById(R.id.rl_dnd_mode);
        rlAutoAnswerMode = v.findViewById(R.id.rl_auto_answer_mode);
        // Starts with the small orientation button and the full arrow hidden; showBigOrientation
        // swaps the two.
        rlOrientation.setVisibility(View.VISIBLE);
        ivFullOrientation.setVisibility(View.GONE);

        // Each mode banner opens showDialogModes with its type code: 1 do not disturb, 2 auto
        // answer, 3 battery save, 4 sleep, 5 watch removed.
        rlDndMode.setOnClickListener(view -> {
            showDialogModes(1);
        });
        rlAutoAnswerMode.setOnClickListener(view -> {
            showDialogModes(2);
        });
        rlBatterySaveMode.setOnClickListener(view -> {
            showDialogModes(3);
        });
        rlSleepMode.setOnClickListener(view -> {
            showDialogModes(4);
        });
        rlWatchedRemovedMode.setOnClickListener(view -> {
            showDialogModes(5);
        });
        rlOrientation.setOnClickListener(view -> {
            showBigOrientation();
        });
        // Keeps the user's current zoom and recentres the map. It then shows the searching text
        // and disables the button until the callbacks of sendCRRequest enable it again.
        rlCenterMarker.setOnClickListener(view -> {
            zoom = map.getCameraPosition().zoom;
            moveCamera();
            txtHour.setText(activity.getResources().getString(R.string.searching));
            rlCenterMarker.setEnabled(false);
            sendCRRequest();

        });

        // The offline warning appears only on the first creation, when info reports online as 0.
        if (BaseTabsActivity.info != null) {
            if (BaseTabsActivity.info.getOnline() == 0 && isStart) {
                showDialogOffliine();
            }
        }

        // Must run before the map is ready, because moveCamera in onMapReady targets the
        // currentPosition set here.
        getPositionInformation();

        // On the first creation map is still null, so this returns at once. The panel is then
        // filled by a later "image" or "DATA" broadcast.
        try{
            updateInformation();
        }catch (Exception e){
            e.printStackTrace();
        }


        // Polling is started here only on the very first creation; later starts come from onResume
        // and setUserVisibleHint.
        if (mHandler == null && isStart) {
            startRepeatingTask();
        }
        isStart = false;

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.googlemap);
        // The map arrives asynchronously; the field map stays null until this callback sets it.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                try {
                    // Moves built-in map controls by looking up their views with fixed numeric
                    // ids. Any failed lookup or cast is caught and logged, and the default layout
                    // is kept.
                    SupportMapFragment mySupportMapFragment = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.map));
                    final View mapView = mySupportMapFragment.getView().findViewById(Integer.parseInt("1"));
                    final View mZoomControls = ((View) mapView.getParent()).findViewById(Integer.parseInt("4"));
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mZoomControls.getLayoutParams();
                    // Move the zoom controls to the bottom of the map
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                    final int margin = 30;
                    int margin2 = 120;
                    // setMargins takes left, top, right and bottom in pixels: 120 from the right
                    // and 30 from the bottom.
                    params.setMargins(0, 0, margin2, margin);

                } catch (Exception e) {
                    Utils.logData("Exception in find button 21");
                }

                try {
                    final View mapView = v.findViewById(Integer.parseInt("1"));
                    final View mLocationButtonContainer = ((View) mapView.getParent()).findViewById(Integer.parseInt("2"));
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLocationButtonContainer.getLayoutParams();
                    // Move the my-location button to the bottom of the map
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                    final int margin = 30;
                    // 30 pixels from the right and from the bottom edge.
                    params.setMargins(0, 0, margin, margin);
                } catch (Exception e) {
                    Utils.logData("Exception in find button");
                }

                try {
                    // Same adjustment as the first block, but the map view is found through v
                    // rather than through the fragment manager.
                    final View mapView = v.findViewById(Integer.parseInt("1"));
                    final View mZoomControls = ((View) mapView.getParent()).findViewById(Integer.parseInt("4"));
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mZoomControls.getLayoutParams();
                    // Move the zoom controls to the bottom of the map
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                    final int margin = 30;
                    int margin2 = 120;
                    params.setMargins(0, 0, margin2, margin);

                } catch (Exception e) {
                    Utils.logData("Exception in find button 2");
                }
                map.setBuildingsEnabled(true);
                // Returning false keeps the map's default handling of the button; the dialog is
                // only added when device location is off.
                map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        if (!isLocationEnabled(activity)) {
                            buildAlertMessageNoGps();
                        }
                        return false;
                    }
                });

                // First camera move, to the position set by getPositionInformation.
                moveCamera();
                // The my-location layer is enabled only if both fine and coarse location
                // permissions are already granted; no permission request is made here.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }
                // A tap first leaves orientation mode if it is active, then toggles the info panel
                // and the distance text.
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng latLng) {
                        Utils.logData("onMapCkicked " + showOrientation);
                        if (showOrientation) {
                            showOrientation = false;
                            rlOrientation.setVisibility(View.VISIBLE);
                            ivFullOrientation.setVisibility(View.GONE);
                            addMapMarker();
                        }
                        Utils.logData("AddMapMarker 3");

                        if (isInfoVisible) {
                            isInfoVisible = false;
                            txtDistance.setVisibility(View.GONE);
                            rlBackground.setVisibility(View.GONE);
                        } else {
                            isInfoVisible = true;
                            txtDistance.setVisibility(View.VISIBLE);
                            rlBackground.setVisibility(View.VISIBLE);

                        }
                    }
                });
            }
        });
        // The marker template is inflated once per view. addMapMarker sets its icons and renders
        // it to a bitmap on every redraw, so changes to imgProfile, imgSignal and ivMarkerBig
        // appear on the next redraw.
        marker = ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.custom_marker, null);
        imgProfile = marker.findViewById(R.id.img_profile);
        ivMarkerBig = marker.findViewById(R.id.imageView);

        // Same load and reshape as the "image" broadcast, but into a local bitmap. Failures are
        // caught and the template keeps its default picture.
        String imgPath = Preferences.getString(activity, Utils.getWatchNickname(), "");
        if (!imgPath.equals("")) {

            try {
                bitmap = android.provider.MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse("file:///" + imgPath));

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                bitmap = Utils.rotateBitmap(bitmap, imgPath);
                bitmap = Utils.getQuadradBitmap(bitmap);
                bitmap = Utils.getCroppedBitmap(bitmap);

                imgProfile.setImageBitmap(bitmap);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        imgSignal = marker.findViewById(R.id.iv_signal);

        // Starts with the raw string so a parse failure below still leaves a usable value.
        formatedDate = BaseTabsActivity.info.getLastDateInfo();
        try {
            String[] tmpDate = BaseTabsActivity.info
                    .getLastDateInfo().split(" ");
            String date = tmpDate[0];
            String hour = tmpDate[1];

            String dateTmp[] = date.split("-");

            formatedDate = dateTmp[2] + "." + dateTmp[1] + "." + dateTmp[0] + " " + hour;

        } catch (Exception e) {
            Utils.logData("exception " + e.toString());
        }


        // A click listener makes the panel clickable, so taps on it are consumed instead of
        // passing through to views beneath it.
        rlBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });


        // Needs info, which the early return above has already checked.
        startOrientationObserver();

        return v;
    }


    private void showTooltip() {
        try {
            // Builds the tooltip builder. Its dismiss handler adds one to the count under
            // TOOLTIP_KEY and builds again.
            myTooltipBuilder = new SimpleTooltip.Builder(v.getContext())
                    .animated(false)
                    .transparentOverlay(true)
                    .dismissOnOutsideTouch(false)
                    .focusable(false)
                    .arrowColor(Color.WHITE)
                    .padding(0f)
                    .margin(0f)
                    .overlayMatchParent(true)
                    .contentView(R.layout.tooltip_custom,
                            R.id.tv_text)
                    .onDismissListener(new SimpleTooltip.OnDismissListener() {
                        @Override
                        public void onDismiss(SimpleTooltip tooltip) {
                            // The count defaults to 1 when absent, so the first dismissal stores
                            // 2.
                            int toolTipCount = Preferences.getInt(v.getContext(), TOOLTIP_KEY, 1);
                            toolTipCount++;
                            Preferences.putInt(v.getContext(), TOOLTIP_KEY, toolTipCount);
                            showTooltip();
                        }
                    });
            if (tooltipSkip != null) {
                tooltipSkip.isShowing();
            }
            if (tooltipNext != null) {
                tooltipNext.isShowing();
            }
            if (myTooltip != null) {
                myTooltip.isShowing();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, for example while v is still null, it retries after 350 ms, and it
            // keeps retrying until building succeeds.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    showTooltip();
                }
            }, 350);
        }
    }

    /**
     * type chooses the title and text. Types 1 to 3 show the reject button and divider so the user
     * can switch the mode off. Types 4 and 5 leave their layout visibility unchanged, and for them
     * reject only closes the dialog. An unknown type sets no text.
     */
    private void showDialogModes(final int type) {
        final Dialog dialogMode = new Dialog(activity, R.style.DialogTheme);
        dialogMode.setContentView(R.layout.custom_dialog_modes);
        TextView txtDialogTitle = dialogMode
                .findViewById(R.id.txt_dialog_title);
        TextView txtModeDescription = dialogMode
                .findViewById(R.id.txt_mode_description);
        Button btnReject = dialogMode
                .findViewById(R.id.btn_reject);
        View vDevider2 = dialogMode
                .findViewById(R.id.v_devider2);

        switch (type) {

            case 1:
                txtDialogTitle.setText(activity.getResources().getString(R.string.do_not_disturb_mode_title));
                txtModeDescription.setText(activity.getResources().getString(R.string.dnd_mode_desc));
                btnReject.setVisibility(View.VISIBLE);
                vDevider2.setVisibility(View.VISIBLE);
                break;
            case 2:
                txtDialogTitle.setText(activity.getResources().getString(R.string.auto_answer_mode_title));
                txtModeDescription.setText(activity.getResources().getString(R.string.auto_answer_mode_desc));
                btnReject.setVisibility(View.VISIBLE);
                vDevider2.setVisibility(View.VISIBLE);
                break;
            case 3:
                txtDialogTitle.setText(activity.getResources().getString(R.string.low_battery_mode_title));
                txtModeDescription.setText(activity.getResources().getString(R.string.low_battery_mode_desc));
                btnReject.setVisibility(View.VISIBLE);
                vDevider2.setVisibility(View.VISIBLE);
                break;
            case 4:
                txtDialogTitle.setText(activity.getResources().getString(R.string.sleeping_mode_title));
                txtModeDescription.setText(activity.getResources().getString(R.string.sleeping_mode_desc));
                break;
            case 5:
                txtDialogTitle.setText(activity.getResources().getString(R.string.watch_removed_mode_title));
                txtModeDescription.setText(activity.getResources().getString(R.string.watch_removed_desc));
                break;

        }
        btnReject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reject sends the off command for the mode: the DND endpoint, auto answer with
                // status 0, or the battery_save_mode setting 0. The dialog closes at once; the
                // banner changes only after a successful reply.
                if (type == 1) {
                    stopDndMode();
                } else if (type == 2) {
                    sendAutoAnswerCommand(0);
                } else if (type == 3) {
                    sendNewSettings("battery_save_mode", 0);
                }
                dialogMode.dismiss();
            }
        });
        Button btnOk = dialogMode
                .findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogMode.dismiss();
            }
        });
        dialogMode.show();
    }

    /**
     * Asks the server to switch off do not disturb. On success it clears the flag in the shared
     * info and calls manageModes to hide the banner; errors go to Utils.getErrorResponse.
     */
    private void stopDndMode() {
        String request = Utils.baseUrl + "watch/dnd?id=" + Utils.getWatchId() + "&status=0";
        MyVolley.requestJSONObject(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.logData("stopDndMode onResponse: " + response.toString());
                // optString turns a boolean true into "true", so both a boolean and a string
                // "true" count as success.
                if (response.optString("isok", "false").equals("true")) {
                    BaseTabsActivity.info.setDndModeActive(0);
                    manageModes();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.getErrorResponse(activity, error, LOG, myToast, "");
            }
        }, new HashMap<String, String>(), true, true);
    }

    /**
     * answerOn is sent as status and, on success, stored as the new flag. This class only ever
     * passes 0.
     */
    private void sendAutoAnswerCommand(int answerOn) {
        String request = Utils.baseUrl + "watch/gsmant?id=" + Utils.getWatchId() + "&status=" + answerOn;
        MyVolley.requestJSONObject(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.logData("stopDndMode onResponse: " + response.toString());
                if (response.optString("isok", "false").equals("true")) {
                    BaseTabsActivity.info.setAutoAnswerModeActive(answerOn);
                    manageModes();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.getErrorResponse(activity, error, LOG, myToast, "");
            }
        }, new HashMap<String, String>(), true, true);
    }

    /**
     * Root view. It is static so onCreateView can detach an earlier root and so the skip tooltip
     * listener can reach a Context through FragmentMapPosition.v.
     */
    static View v;
    private GoogleMap map;
    /**
     * Marker template inflated in onCreateView and rendered to a bitmap by addMapMarker.
     */
    private View marker;

    /**
     * Clears the map's overlays and unregisters receiver. Unregistering a receiver that was never
     * registered throws, as after an early return in onCreateView, so the call is wrapped.
     */
    @Override
    public void onDestroyView() {
        Utils.logData("123 onDestroyView");
        destroyed = true;
        if (map != null) {
            map.clear();
        }
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
            Utils.logData("Exception in unregistering receiver " + e.toString());
        }

        super.onDestroyView();
    }

    /**
     * Reads the static info through the activity instance and copies its position into
     * currentPosition. If info is null, the previous position is kept.
     */
    private void getPositionInformation() {

        info = ((BaseTabsActivity) activity).info;
        if (info != null) {
            currentPosition = new LatLng(info.getCurrentPosition()
                    .getLatitude(), info.getCurrentPosition()
                    .getLongitude());
        }

    }

    /**
     * Needs map, and otherwise returns at once. It feeds the watch location to the heading
     * observer, normalises zoom, redraws the marker once after a visibility change and refreshes
     * the banners. It moves the camera only when the position changed, then fills the status texts
     * and icons.
     */
    private void updateInformation() {


        if (map == null)
            return;
        Utils.logData("Updateinformation in");

        info = BaseTabsActivity.info;
        if (info != null) {
            if (startHeading != null) {
                // Altitude is fixed at 0; only the coordinates are passed to the observer.
                Location newLocationTemp = new Location("");
                newLocationTemp.setLatitude(info.getCurrentPosition()
                        .getLatitude());
                newLocationTemp.setLongitude(info.getCurrentPosition()
                        .getLongitude());
                newLocationTemp.setAltitude(0);
                startHeading.setTrackerLocation(newLocationTemp);
            }
        }

        Utils.logData("1 current zoom level is: " + zoom);
        // Takes the zoom the user currently has. A value of exactly 2 or 0 is replaced by 16, the
        // starting zoom.
        zoom = map.getCameraPosition().zoom;
        if (zoom == 2) {
            zoom = 16;
        }
        Utils.logData("2 current zoom level is: " + zoom);
        if (zoom == 0) {
            zoom = 16;
        }
        if (initMarker) {
            addMapMarker();
            initMarker = false;
        }

        manageModes();


        // Exact comparison of doubles, so any change in either coordinate moves the camera,
        // redraws the marker and recomputes the distance. An unchanged position leaves the camera
        // wherever the user panned it.
        if (map != null && (currentPosition.latitude != info
                .getCurrentPosition().getLatitude() || currentPosition.longitude != info.getCurrentPosition()
                .getLongitude())) {
            Utils.logData("Different position, move camera");
            currentPosition = new LatLng(info.getCurrentPosition()
                    .getLatitude(), info.getCurrentPosition()
                    .getLongitude());
            Utils.logData("map zoom is : " + zoom);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(info
                    .getCurrentPosition().getLatitude(), info
                    .getCurrentPosition().getLongitude()), zoom));
            Utils.logData("addMarker 2");
            addMapMarker();

            getNewDistance();
        } else {
            Utils.logData("Same position, don't move camera");
        }


        try {
            Utils.logData("Last date info is " + info.getLastDateInfo());
            // Expects date and time separated by a space. A report from today shows the first five
            // characters of the time, so hh:mm:ss gives hh:mm; an older one shows a localised "dd
            // MMM HH:mm". A malformed string is caught and txtHour is left as it was.
            String[] tmp = info.getLastDateInfo().split(" ");
            String date = tmp[0];
            String hour = tmp[1];
            String[] dateItems = date.split("-");
            String year = dateItems[0];
            String month = dateItems[1];
            String day = dateItems[2];
            String[] hourItems = hour.split(":");
            String hour2 = hourItems[0];
            String min = hourItems[1];
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String today = df.format(new Date());
            Utils.logData("today time is " + today);
            Utils.logData("geten time is " + date);
            // today uses zero-padded yyyy-MM-dd, so the match only works if the report's date uses
            // the same form.
            if (today.equals(date)) {
                txtHour.setText(hour.substring(0, 5));
            } else {
                // Builds the date from its year, month and day, then sets the time. The month is
                // 1-based in the text and 0-based in Date, and Date counts years from 1900.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
                Date dateFull = new Date(Integer.parseInt(year) - 1900, Integer.parseInt(month) - 1,
                        Integer.parseInt(day));
                dateFull.setHours(Integer.parseInt(hour2));
                dateFull.setMinutes(Integer.parseInt(min));
                txtHour.setText(sdf.format(dateFull));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        txtGPRS.setText(info.getGsmSignalStrength() + " %");
        // The fix-type block further down sets txtGPS and imgGPS again in every branch, so that
        // block decides what shows.
        if (info.getGpsSatelites() == 0) {
            txtGPS.setText("No GPS");
            txtGPS.setTextColor(activity.getResources().getColor(R.color.red));
        } else {
            txtGPS.setText("" + info.getGpsSatelites());
            txtGPS.setTextColor(activity.getResources().getColor(R.color.gray));
        }
        txtBattery.setText(info.getWatchBarrety() + "%");
        // Speed is shown only for GPS fixes, truncated to whole km/h; other fix types show 0.
        if (info.getCurrentPosition().getType().equalsIgnoreCase("GPS")) {
            txtSpeed.setText(String.valueOf((int) info.getCurrentSpeed())
                    + activity.getResources().getString(R.string.km_h));
        } else {
            txtSpeed.setText(String.valueOf(0)
                    + activity.getResources().getString(R.string.km_h));
        }
        // Above 70 is high, above 30 medium, above 5 low, anything else none; for example 30 gives
        // low and 5 gives none.
        if (info.getGsmSignalStrength() > 70) {
            imgGPRS.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.high_connection));
        } else if (info.getGsmSignalStrength() > 30) {
            imgGPRS.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.medium_connection));
        } else if (info.getGsmSignalStrength() > 5) {
            imgGPRS.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.low_connection));
        } else {
            imgGPRS.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.no_connection));
        }
        if (info.getGpsSatelites() == 0) {
            imgGPS.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.satellite));
        } else {
            imgGPS.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.satellite_sending_signal_filled));
        }
        // Same thresholds as the signal icon: above 70, above 30, above 5, else almost empty.
        if (info.getWatchBarrety() > 70) {
            imgBattery.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.full_battery));
        } else if (info.getWatchBarrety() > 30) {
            imgBattery.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.battery_50_percent));
        } else if (info.getWatchBarrety() > 5) {
            imgBattery.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.battery_25_percent));
        } else {
            imgBattery.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.almost_empty_battery));
        }
        // GPRS and WIFI fixes show a tower or Wi-Fi icon with a fixed label. GPS fixes show the
        // satellite count and choose the speed icon by above 40, above 10, above 5 or else; for
        // other fixes the speed icon stays as it was.
        if (info.getCurrentPosition().getType().equalsIgnoreCase("GPRS")) {
            imgGPS.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.radio_tower_filled));
            txtGPS.setText("GSM");
            txtGPS.setTextColor(activity.getResources().getColor(R.color.gray));

        } else if (info.getCurrentPosition().getType().equalsIgnoreCase("WIFI")) {
            imgGPS.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.info_wifi));
            txtGPS.setText("WIFI");
            txtGPS.setTextColor(activity.getResources().getColor(R.color.gray));
        } else {
            imgGPS.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.satellite_sending_signal_filled));
            txtGPS.setText(info.getGpsSatelites() + " GPS");
            txtGPS.setTextColor(activity.getResources().getColor(R.color.gray));
            if (info.getCurrentSpeed() > 40) {
                imgSpeed.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.running_rabbit));
            } else if (info.getCurrentSpeed() > 10) {
                imgSpeed.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.bicycle));
            } else if (info.getCurrentSpeed() > 5) {
                imgSpeed.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.running));
            } else {
                imgSpeed.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.guru));
            }
        }
    }

    /**
     * Distance in metres from the watch position to the phone location held by the heading
     * observer, or 0 while there is none. Below 1000 it shows whole metres, so 999.9 gives 999m;
     * from 1000 it shows kilometres, so 1234.5 gives 1.23km.
     */
    private void getNewDistance() {
        float newDistance = 0;
        Location destination = new Location("");
        destination.setLatitude(BaseTabsActivity.info.getCurrentPosition()
                .getLatitude());
        destination.setLongitude(BaseTabsActivity.info.getCurrentPosition()
                .getLongitude());
        if (startHeading != null && startHeading.getPhoneLocation() != null) {
            newDistance = destination.distanceTo(startHeading.getPhoneLocation());
        }

        Utils.logData("New distance is: " + newDistance);
        txtDistance.setText(activity.getResources().getString(R.string.new_distance) + " " + Utils.getWatchNickname() + ": " + String.valueOf(newDistance < 1000 ? (int) newDistance : df.format(newDistance / 1000)) + (newDistance < 1000 ? "m" : "km"));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Position 0 selects normal and position 1 satellite; the choice is stored under
        // "map_type" as 1 or 2.
        switch (position) {
            case 0:
                try {
                    Utils.logData("set map type 1 click");
                    // Before onMapReady map is null: the exception is caught and the preference is
                    // then not written.
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    Preferences.putInt(activity, "map_type", 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 1:
                try {
                    Utils.logData("set map type 2 click");
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    Preferences.putInt(activity, "map_type", 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Asks the activity to refresh info, then posts itself again after mInterval, so only
     * removeCallbacks in stopRepeatingTask ends the chain. If getInfo throws, the exception is
     * logged and no next run is posted.
     */
    Runnable mPositionChecker = new Runnable() {
        @Override
        public void run() {
            try {
                ((BaseTabsActivity) activity).getInfo(false, false);
                Utils.logData("Update info()");
                mHandler.postDelayed(mPositionChecker, mInterval);
            } catch (Exception e) {
                Utils.logData("exception " + e.toString());
            }
        }
    };

    /**
     * Stops polling and the heading observer while paused; onResume starts both again.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            stopRepeatingTask();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // stopOrientationObserver then unregisters the same receiver again; the exception it
            // gets is swallowed there.
            activity.unregisterReceiver(watchHeadingReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (startHeading != null) {
            stopOrientationObserver();
        }
    }

    /**
     * Requires startHeading to be non-null. Clearing it lets the next startOrientationObserver
     * create a fresh observer.
     */
    private void stopOrientationObserver() {
        Utils.logData("stop orientation observer");
        startHeading.onStop();
        startHeading = null;
        try {
            activity.unregisterReceiver(watchHeadingReceiver);
        } catch (Exception e) {
        }

    }


    /**
     * The Handler binds to the calling thread's looper. The first check runs immediately and the
     * runnable then keeps itself scheduled. The flag prevents a second chain when onResume,
     * setUserVisibleHint and the CR callbacks all call this.
     */
    void startRepeatingTask() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        Utils.logData("start repeating task");
        if (isRepeatingTaskStoped) {
            mPositionChecker.run();
            isRepeatingTaskStoped = false;
        }
    }

    /**
     * Removing the pending run ends the chain; resetting the flag lets the next start run at once.
     */
    void stopRepeatingTask() {
        Utils.logData("stop repeating task");
        if (mHandler != null) {
            mHandler.removeCallbacks(mPositionChecker);
        }
        isRepeatingTaskStoped = true;
    }

    /**
     * From KitKat on it reads LOCATION_MODE and treats any mode other than off as enabled,
     * returning false if the setting is missing. Older versions check that the allowed-providers
     * list is not null or empty.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }


    }

    /**
     * Uses the Holo dialog theme from Honeycomb on. Yes opens the system location settings and No
     * only closes; back and outside touches do not dismiss it.
     */
    private void buildAlertMessageNoGps() {
        ContextThemeWrapper aContextThemeWrapper;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            aContextThemeWrapper = new ContextThemeWrapper(activity,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            aContextThemeWrapper = new ContextThemeWrapper(activity,
                    android.R.style.Theme_Light_NoTitleBar);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                aContextThemeWrapper);
        builder.setMessage(
                "Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(
                            @SuppressWarnings("unused") final DialogInterface dialog,
                            @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Clears the map and draws a circle around currentPosition with a radius of 150 + 5 * (100 -
     * signal) metres, so a weaker signal gives a wider circle: signal 100 gives 150 m, 40 gives
     * 450 m, 0 gives 650 m. Because of the clear, any marker has to be added after this call.
     */
    private void drawCircle() {

        map.clear();
        int gsmStrength = 0;

        Utils.logData("GSMSignalStrength is " + BaseTabsActivity.info.getGsmSignalStrength());

        try {
            gsmStrength = 100 - BaseTabsActivity.info.getGsmSignalStrength();
            gsmStrength = gsmStrength * 5;
        } catch (Exception e) {
            Utils.logData(e.toString());
        }
        CircleOptions circleOptions = new CircleOptions()
                .center(currentPosition)
                .radius(gsmStrength + 150) // In meters.

                .fillColor(redTransparentColor)
                .strokeColor(redTransparentColor)
                .strokeWidth(0);

        map.addCircle(circleOptions);
    }

    @Override
    public void onResume() {
        super.onResume();

        // info stays null when onCreateView made no view, and then there is nothing to show.
        if (info != null) {
            manageModes();
        }

        // Polling resumes only while the tab is visible to the user.
        if (isVisible) {
            try {
                startRepeatingTask();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Applies the map type stored by onItemSelected again; 1, also the default, means normal.
        if (map != null) {
            if (Preferences.getInt(activity, "map_type", 1) == 1) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        }
        // Restarts the heading observer that onPause stopped; startOrientationObserver does
        // nothing if one is already running.
        if (info != null) {
            startOrientationObserver();
        }
    }

    /**
     * Redraws the single marker at currentPosition. In orientation mode it draws a small fixed
     * icon per fix type; otherwise it renders the marker template with fix-type icons to a bitmap.
     * GPRS and WIFI fixes also get the accuracy circle.
     */
    private void addMapMarker() {

        Utils.logData("AddMapMarker type = " + BaseTabsActivity.info.getCurrentPosition().getType());
        if (showOrientation) {
            try {
                map.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (BaseTabsActivity.info.getCurrentPosition().getType()
                    .equalsIgnoreCase("GPRS")) {
                // drawCircle clears the map again, so it must run before addMarker or the marker
                // would vanish.
                drawCircle();
                map.addMarker(new MarkerOptions().position(currentPosition))
                        .setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_gprs));
            } else if (BaseTabsActivity.info.getCurrentPosition().getType()
                    .equalsIgnoreCase("WIFI")) {
                drawCircle();
                map.addMarker(new MarkerOptions().position(currentPosition))
                        .setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_wifi_pink));
            } else {
                map.addMarker(new MarkerOptions().position(currentPosition))
                        .setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_gps2));
            }

        } else {
            try {
                map.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (BaseTabsActivity.info.getCurrentPosition().getType()
                    .equalsIgnoreCase("GPRS")) {
                imgSignal.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.radio_tower_filled));
                ivMarkerBig.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.custom_marker_blue));
                drawCircle();
            } else if (BaseTabsActivity.info.getCurrentPosition().getType()
                    .equalsIgnoreCase("WIFI")) {
                imgSignal.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.info_wifi));
                // Only this branch makes imgSignal visible; the others leave its visibility as it
                // was.
                imgSignal.setVisibility(View.VISIBLE);
                ivMarkerBig.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.custom_marker_blue));
                drawCircle();
            } else {
                imgSignal.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.satellite_sending_signal));
                ivMarkerBig.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.custom_marker));
            }
            // Rendering again on each call captures the current photo and icons from the template.
            map.addMarker(new MarkerOptions()
                    .position(currentPosition)
                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(
                            activity, marker))));
        }
    }

    // Convert a view to bitmap
    public static Bitmap createDrawableFromView(Context context, View view) {
        // context must be an Activity, because the window manager is read through the cast. The
        // screen size is used for measure and layout, and the bitmap takes the view's measured
        // size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels,
                displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Registered by startOrientationObserver. "positionChanged" carries a degree extra, 0 if
     * absent, that rotates whichever orientation image is visible, checking the full one first.
     * "newDistance" recomputes the distance text.
     */
    private BroadcastReceiver watchHeadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent.getAction().equals("positionChanged")) {
                double degree = intent.getDoubleExtra("degree", 0);
                if (ivFullOrientation != null && ivFullOrientation.getVisibility() == View.VISIBLE) {
                    ivFullOrientation.setRotation((float) degree);
                } else if (ivSmallOrientation != null && ivSmallOrientation.getVisibility() == View.VISIBLE) {
                    ivSmallOrientation.setRotation((float) degree);
                }
            } else if (intent.getAction().equals("newDistance")) {
                getNewDistance();
            }


        }
    };

    /**
     * Loads the image stored under the user name key, not the watch nickname. Returns null when no
     * path is stored or loading fails.
     */
    private Bitmap getIcon() {
        String imgPath = Preferences.getString(activity, Utils.getUserName(), "");
        Bitmap bitmap = null;
        if (!imgPath.equals("")) {
            Utils.logData("pictures 1 imgPath=" + imgPath);
            try {
                bitmap = android.provider.MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse("file:///" + imgPath));

                Utils.logData("pictures 2");
            } catch (Exception e) {
                Utils.logData("pictures 3 err " + e.toString());
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Showing the tab recentres the camera and restarts polling, unless the first creation has not
     * finished. Hiding it stops polling and closes any tooltip that is showing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Utils.logData("123 onsetUserVisibleHint " + isVisibleToUser + " destroyed="
                + destroyed);
        isVisible = isVisibleToUser;
        if (isVisible) {
            try {
                Utils.logData("Update info()");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // moveCamera catches its own failure when the map is not ready yet.
        if (isVisible)
            moveCamera();

        if (!isVisibleToUser) {
            stopRepeatingTask();
        } else if (isVisibleToUser && !(isStart)) {
            Utils.logData("start repeating task 1");
            startRepeatingTask();
        }
        // Makes the next updateInformation redraw the marker.
        initMarker = true;
        if (isVisibleToUser) {
            showTooltip();

        } else {
            try {

                if (tooltipSkip != null) {
                    if (tooltipSkip.isShowing()) {
                        // The count is read before dismiss() and written back after it, so any
                        // change a dismiss handler makes during dismiss() is overwritten with the
                        // earlier value.
                        int toolTipCount = Preferences.getInt(v.getContext(), TOOLTIP_KEY, 1);
                        tooltipSkip.dismiss();
                        Preferences.putInt(v.getContext(), TOOLTIP_KEY, toolTipCount);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (myTooltip != null) {
                    if (myTooltip.isShowing()) {
                        int toolTipCount = Preferences.getInt(v.getContext(), TOOLTIP_KEY, 1);
                        myTooltip.dismiss();
                        Preferences.putInt(v.getContext(), TOOLTIP_KEY, toolTipCount);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (tooltipNext != null) {
                    if (tooltipNext.isShowing()) {
                        int toolTipCount = Preferences.getInt(v.getContext(), TOOLTIP_KEY, 1);
                        tooltipNext.dismiss();
                        Preferences.putInt(v.getContext(), TOOLTIP_KEY, toolTipCount);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Shows the report time as everything from index 11 on, the time part after a 10-character
     * date and a space, so yyyy-MM-dd HH:mm:ss gives HH:mm:ss. A shorter string is caught and the
     * dialog keeps its layout text.
     */
    private void showDialogOffliine() {
        final Dialog dialogWatchOff = new Dialog(activity, R.style.DialogTheme);
        dialogWatchOff.setContentView(R.layout.custom_dialog_watch_off);

        TextView txtHour = dialogWatchOff
                .findViewById(R.id.txt_hour);
        try {
            txtHour.setText(BaseTabsActivity.info.getLastDateInfo().substring(11));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Button btnOk = dialogWatchOff
                .findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogWatchOff.dismiss();
            }
        });
        dialogWatchOff.show();
    }


    /**
     * Each flag equal to 1 shows its banner and any other value hides it. DND is checked last and,
     * when active, also hides the auto-answer banner, so at most one of those two shows.
     */
    private void manageModes() {
        // Manage modes
        if (BaseTabsActivity.info.getSleepMode() == 1) {
            Utils.logData("active mode is sleep mode");
            rlSleepMode.setVisibility(View.VISIBLE);
        } else {
            rlSleepMode.setVisibility(View.GONE);
        }
        if (BaseTabsActivity.info.getBatterySaveMode() == 1) {
            Utils.logData("active mode is battery save mode");
            rlBatterySaveMode.setVisibility(View.VISIBLE);
        } else {
            rlBatterySaveMode.setVisibility(View.GONE);
        }
        if (BaseTabsActivity.info.getWristMode() == 1) {
            Utils.logData("active mode is watch removed mode");
            rlWatchedRemovedMode.setVisibility(View.VISIBLE);
        } else {
            rlWatchedRemovedMode.setVisibility(View.GONE);
        }
        if (BaseTabsActivity.info.getAutoAnswerModeActive() == 1) {
            Utils.logData("active mode is auto answer calls mode");
            rlAutoAnswerMode.setVisibility(View.VISIBLE);
        } else {
            rlAutoAnswerMode.setVisibility(View.GONE);
        }

        if (BaseTabsActivity.info.getDndModeActive() == 1) {
            Utils.logData("active mode dnd mode");
            rlDndMode.setVisibility(View.VISIBLE);
            rlAutoAnswerMode.setVisibility(View.GONE);
        } else {
            rlDndMode.setVisibility(View.GONE);
        }
    }

    /**
     * Saves one watch setting. When isok is true, as a boolean or as the string "true", it shows
     * the request-sent toast. Only for battery_save_mode does it also update info and the banners.
     */
    private void sendNewSettings(final String key, final int isActive) {

        String request = Utils.baseUrl + "watch/save-settings?id=" + Utils.getWatchId() + "&" + "key=" + key + "&val=" + isActive;
        Utils.logData("limit&zonas url " + request);
        MyVolley.requestJSONObject(request, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Utils.logData("watch isok " + response.optBoolean("isok", false));
                Utils.logData("settings onresponse");
                if (response.optBoolean("isok", false)) {
                    try {
                        myToast.showToast(activity, activity.getResources()
                                .getString(R.string.request_send_text), false);
                    } catch (Exception e) {
                        Utils.logData("exception in toast "
                                + e.toString());
                    }

                    if (key.equals("battery_save_mode")) {
                        BaseTabsActivity.info.setBatterySaveMode(isActive);
                        manageModes();
                    }


                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.getErrorResponse(activity, error, LOG, myToast,
                        "");
                Utils.logData("onErrorResponse");
                error.printStackTrace();
            }
        }, new HashMap<String, String>(), true, true);
    }

    /**
     * Polling is paused while the request runs. On success the button is re-enabled after 8000 ms,
     * then, while the tab is visible and resumed, info is fetched and polling restarts. A refused
     * or failed request re-enables the button at once.
     */
    private void sendCRRequest() {

        stopRepeatingTask();
        String request = Utils.baseUrl + "watch/cr/?id=" + Utils.getWatchId();
        Utils.logData("send cr url " + request);
        MyVolley.requestJSONObject(request, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Utils.logData("watch isok " + response.optBoolean("isok", false));
                Utils.logData("settings onresponse");
                if (response.optBoolean("isok", false)) {

                    try {
                        txtHour.setText(activity.getResources()
                                .getString(R.string.searching));
                        rlCenterMarker.setEnabled(false);
                        crHandler = new Handler();
                        crHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                rlCenterMarker.setEnabled(true);
                                // isResumed keeps it from restarting polling after onPause has
                                // stopped it.
                                if (isVisible && isResumed()) {
                                    ((BaseTabsActivity) activity).getInfo(false, false);
                                    startRepeatingTask();
                                }
                            }
                        }, 8000);

                    } catch (Exception e) {
                        try {
                            // Puts back the time part, from index 11, of the last report in place
                            // of the searching text.
                            txtHour.setText(BaseTabsActivity.info.getLastDateInfo().substring(11));
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        rlCenterMarker.setEnabled(true);
                        startRepeatingTask();
                        Utils.logData("exception "
                                + e.toString());
                    }
                } else {
                    try {
                        txtHour.setText(BaseTabsActivity.info.getLastDateInfo().substring(11));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    rlCenterMarker.setEnabled(true);
                    startRepeatingTask();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    txtHour.setText(BaseTabsActivity.info.getLastDateInfo().substring(11));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                rlCenterMarker.setEnabled(true);
                startRepeatingTask();
                Utils.logData("onErrorResponse");
                error.printStackTrace();
            }
        }, new HashMap<String, String>(), true, true);
    }

    /**
     * Animates to currentPosition at the current zoom with a 45 degree tilt. If that throws, for
     * example while map is still null, it falls back to an instant move whose own failure is also
     * caught.
     */
    private void moveCamera() {
        try {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(currentPosition)
                    .zoom(zoom)          // Sets the zoom
                    .tilt(45)              // Sets the tilt of the camera to 45 degrees
                    .build();            // Creates a CameraPosition from the builder
            Utils.logData("map zoom is: " + zoom);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, zoom));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * The flag is set before addMapMarker so the small icon is drawn. The full arrow is shown and
     * the info panel hidden, and a later map tap reverses this.
     */
    private void showBigOrientation() {
        showOrientation = true;
        addMapMarker();
        ivFullOrientation.setVisibility(View.VISIBLE);
        rlOrientation.setVisibility(View.GONE);
        rlBackground.setVisibility(View.GONE);
        txtDistance.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while an observer exists. It seeds the observer with the watch position and
     * registers watchHeadingReceiver for the observer's broadcasts. Needs info to be non-null,
     * which both callers check first.
     */
    private void startOrientationObserver() {
        if (startHeading == null) {
            Utils.logData("start orientation observer");
            Location newLocationTemp = new Location("");
            newLocationTemp.setLatitude(info.getCurrentPosition().getLatitude());
            newLocationTemp.setLongitude(info.getCurrentPosition().getLongitude());
            newLocationTemp.setAltitude(0);
            startHeading = new HeadingKidDirection(activity, newLocationTemp);
            startHeading.start();
            IntentFilter filter = new IntentFilter();
            filter.addAction("positionChanged");
            filter.addAction("newDistance");
            activity.registerReceiver(watchHeadingReceiver, filter);
        }
    }

}
