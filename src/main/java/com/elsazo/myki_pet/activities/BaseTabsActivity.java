/*
 * Hosts the main tabbed screen for the current watch. It loads that watch's data from the server,
 * builds a four-tab pager once the data arrives, and offers dialogs to switch watches, ring the
 * watch, view its event log and set a profile picture. onCreate wires every view and click
 * handler, then calls getInfo. The DownloadWatchInfo request that getInfo starts fills the static
 * info field and the static nickname view, and on a first load it also builds the pager and tabs.
 * State is shared through static fields and Preferences keys, such as a key named after the watch
 * nickname that holds a picture path. Permission answers and camera or gallery results return
 * through callbacks keyed by numeric request codes, and other components hear of changes through
 * the "DATA" and "image" broadcasts.
 */
package com.elsazo.myki_pet.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elsazo.myki_pet.CustomToast;
import com.elsazo.myki_pet.MyViewPager;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.ServerErrorCommands;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.adapters.AllWatchesAdapter;
import com.elsazo.myki_pet.adapters.EventLogAdapter;
import com.elsazo.myki_pet.adapters.FragmentsPagerAdapter;
import com.elsazo.myki_pet.fragments.FragmentMapPath;
import com.elsazo.myki_pet.items.ItemLogEvent;
import com.elsazo.myki_pet.items.LocaleHelper;
import com.elsazo.myki_pet.items.WatchInfo;
import com.elsazo.myki_pet.volley.MyVolley;
import com.android.volley.Response;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseTabsActivity extends FragmentActivity {
    /**
     * Passed as the tag argument to Utils.getErrorResponse in every error listener of this class.
     */
    private static final String LOG = BaseTabsActivity.class.getSimpleName();

    public RelativeLayout rlFullView;
    private PackageManager pm;
    private ImageView ivProfile, ivCamera;
    private TabLayout tabLayout;
    private TabLayout.ViewPagerOnTabSelectedListener viewPagerOnTabSelectedListener;
    private RelativeLayout rlLoading;
    /**
     * Kept as a field so the click handler can tell whether the watch list is already on screen,
     * and the background tap can dismiss it.
     */
    Dialog dialogAllWatches;
    private ListView lvLogs;

    CustomToast myToast;
    private ImageView ivAllWatches;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads the stored language through the application context, because the activity's own
        // context is not attached yet at this point. An empty value keeps the system locale, and
        // the value is lowercased before LocaleHelper wraps the context.
        String language = Preferences.getString(newBase.getApplicationContext(), "language", "").toLowerCase();
        if (!language.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, language));
        } else {
            super.attachBaseContext(newBase);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volley must be initialised before any request below is queued. onResume repeats the call
        // each time the screen comes back.
        MyVolley.init(this);

        myToast = new CustomToast();
        // Closing the dialog is wrapped in a try block, so a failure there cannot stop this screen
        // from being created.
        try {
            MainActivity.closeDialog();
        }catch (Exception e){e.printStackTrace();}
        Utils.logData("Create?!");
        setContentView(R.layout.activity_base_tabs);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.ColorPrimaryDark));
        }
        rlLoading = findViewById(R.id.rl_loading);
        rlFullView = findViewById(R.id.rl_base_container);
        // Runs the permission checks right away on the main thread, before any view handler is
        // attached.
        load.run();

        // The credentials are written to preferences only when both the username and the password
        // are non-empty. The empty first branch does nothing.
        if (!(!Utils.getUserName().equals("") && !Utils.getUserPassword().equals(""))) {

        } else {
            Preferences.putString(this, "Username", Utils.getUserName());
            Preferences.putString(this, "Password", Utils.getUserPassword());
        }

        findViewById(R.id.iv_settings).setOnClickListener(v -> {
            Utils.logData("Settings click");

            startActivity(new Intent(BaseTabsActivity.this, SettingsActivity.class));
        });

        ivAllWatches = findViewById(R.id.iv_all_watches);
        // The switch-watch icon is shown only when there are at least two watches. INVISIBLE keeps
        // its layout space, so the toolbar does not shift.
        if (Utils.getAllWatches().size() < 2) {
            ivAllWatches.setVisibility(View.INVISIBLE);
        } else {
            ivAllWatches.setVisibility(View.VISIBLE);
        }
        ivAllWatches.setOnClickListener(v -> {
            Utils.logData("all watches click");
            // A new dialog is built only when none is showing, so repeated taps do not stack
            // copies.
            if (dialogAllWatches == null || !dialogAllWatches.isShowing()) {
                Utils.logData("Show dialog all watches");
                dialogAllWatches = new Dialog(BaseTabsActivity.this, R.style.DialogTheme);
                dialogAllWatches.setContentView(R.layout.custom_dialog_all_watches);

                if (dialogAllWatches.getWindow() != null) {
                    // Pins the list to the top-left corner and removes the dimmed backdrop, so the
                    // screen behind stays fully visible.
                    dialogAllWatches.getWindow().getAttributes().gravity = Gravity.START | Gravity.TOP;
                    dialogAllWatches.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }

                ListView lvAllWachtes = dialogAllWatches.findViewById(R.id.lv_all_watches);
                AllWatchesAdapter adapter = new AllWatchesAdapter(BaseTabsActivity.this, R.layout.custom_dialog_all_watches, Utils.getAllWatches());
                RelativeLayout rlDialogBackground = dialogAllWatches.findViewById(R.id.rl_dialog_background);
                // A tap on the dialog's background layer closes it, which acts like a tap outside
                // the list.
                rlDialogBackground.setOnClickListener(v12 -> {
                    if (dialogAllWatches != null && dialogAllWatches.isShowing()) {
                        dialogAllWatches.dismiss();
                    }
                });
                lvAllWachtes.setAdapter(adapter);
                // Selecting a watch stores its index in the static mSelectedWatch and saves its id
                // under the user name followed by "SELECTED_WATCH". For user "u1" the key is
                // "u1SELECTED_WATCH". The id becomes the current watch only if it is non-empty.
                // getInfo(true, true) then rebuilds the pager for the new watch, and the "DATA"
                // broadcast with reMark true tells listeners to redraw.
                lvAllWachtes.setOnItemClickListener((parent, view, position, id) -> {
                    BaseTabsActivity.mSelectedWatch = position;

                    Preferences.putString(BaseTabsActivity.this, Utils.getUserName() +
                            "SELECTED_WATCH", Utils.getAllWatches().get(position).getId());

                    if (!Utils.getAllWatches().get(position).getId().equals("")) {
                        Utils.setWatchId(Utils.getAllWatches().get(position).getId());
                    }
                    getInfo(true, true);
                    adapter.notifyDataSetChanged();
                    try {
                        // Sets the static firstTime flag so the map fragment treats its next
                        // update as a first one for the newly chosen watch.
                        FragmentMapPath.firstTime = true;
                    }catch (Exception e){e.printStackTrace();}
                    sendBroadcast(new Intent("DATA").putExtra("reMark", true));

                    dialogAllWatches.dismiss();
                });
                dialogAllWatches.show();
            }
        });
        // The finder dialog only triggers startWatchRinging. Closing it does not cancel a request
        // already sent.
        findViewById(R.id.iv_find_watch).setOnClickListener(v -> {
            final Dialog dialogWatchFinder = new Dialog(BaseTabsActivity.this, R.style.DialogTheme);
            dialogWatchFinder.setContentView(R.layout.custom_dialog_watch_finder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (dialogWatchFinder.getWindow() != null) {
                    dialogWatchFinder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    dialogWatchFinder.getWindow().setStatusBarColor(getResources().getColor(R.color.ColorPrimaryDark));
                }
            }
            Button button = dialogWatchFinder.findViewById(R.id.btn_watch_finder_close);
            button.setOnClickListener(v1 -> dialogWatchFinder.dismiss());
            dialogWatchFinder.findViewById(R.id.btn_watch_finder).setOnClickListener(v12 -> startWatchRinging());
            dialogWatchFinder.show();
        });
        // lvLogs must point at this dialog's list before setAllEvents runs, because that method's
        // response listener sets its adapter on whatever lvLogs holds when the answer arrives.
        findViewById(R.id.iv_log_alarms).setOnClickListener(v -> {
            final Dialog dialogWatchFinder = new Dialog(BaseTabsActivity.this, R.style.DialogTheme);
            dialogWatchFinder.setContentView(R.layout.custom_dialog_watch_event_log);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (dialogWatchFinder.getWindow() != null) {
                    dialogWatchFinder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    dialogWatchFinder.getWindow().setStatusBarColor(getResources().getColor(R.color.ColorPrimaryDark));
                }
            }
            lvLogs = dialogWatchFinder.findViewById(R.id.lv_event_log);
            setAllEvents();
            Button button = dialogWatchFinder.findViewById(R.id.btn_watch_event_log_close);
            button.setOnClickListener(v1 -> dialogWatchFinder.dismiss());
            dialogWatchFinder.show();
        });

        ivProfile = findViewById(R.id.iv_picture);
        ivCamera = findViewById(R.id.iv_camera);

        // Needs ivProfile and ivCamera from the two lines above, since it toggles their
        // visibility. It runs again after a first successful data load.
        setImageProfile();

        // Stored for makePicture, which checks it for a camera feature before requesting any
        // permission.
        pm = getPackageManager();
        ivProfile.setOnClickListener(v -> {
            Utils.logData("ivProfile clicked");
            openDialogChooseImageSource();
        });

        ivCamera.setOnClickListener(v -> {
            Utils.logData("ivCamera clicked");
            openDialogChooseImageSource();
        });

        txtNickname = findViewById(R.id.txt_nickname);

        // performClick runs the icon's listener directly, so a tap on the nickname opens the watch
        // list even while the icon is invisible.
        txtNickname.setOnClickListener(v -> ivAllWatches.performClick());

        // The first load passes isFirst = true so the pager and tabs are built. Progress is
        // requested, but firstStart suppresses the dialog because the loading overlay is already
        // showing.
        getInfo(true, true);
        Utils.registerInBackground(this);
    }

    /**
     * Lets the user pick camera or gallery. The dialog is not cancelable, so only Cancel or one of
     * the two choices closes it, and each choice starts its flow before dismissing.
     */
    public void openDialogChooseImageSource (){
        Dialog dialogSelectIcon = new Dialog(this, R.style.DialogTheme);
        dialogSelectIcon.setContentView(R.layout.custom_dialog_select_icons);

        ImageView ivCamera = dialogSelectIcon.findViewById(R.id.iv_camera);
        ImageView ivGallery = dialogSelectIcon.findViewById(R.id.iv_gallery);
        Button cancel = dialogSelectIcon.findViewById(R.id.btn_cancel);

        cancel.setOnClickListener(v -> dialogSelectIcon.dismiss());
        ivCamera.setOnClickListener(v -> {
            makePicture();
            dialogSelectIcon.dismiss();
        });

        ivGallery.setOnClickListener(v -> {
            getPictureFromGallery();
            dialogSelectIcon.dismiss();
        });

        dialogSelectIcon.setCancelable(false);
        dialogSelectIcon.show();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.logData("picture 3");
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 55 comes from the camera intent and 56 from the gallery pick; both are
        // started in makePicture, getPictureFromGallery and the permission callbacks.
        switch (requestCode) {
            // picture taken with the camera
            case 55:
                if (resultCode == Activity.RESULT_OK) {
                    Utils.logData("picture 3");
                    if (data != null && data.getExtras() != null) {
                        Utils.logData("picture 5");
                        Bitmap bitmap;
                        // Without an output Uri, the camera app returns only a small bitmap in the
                        // "data" extra.
                        bitmap = (Bitmap) data.getExtras().get("data");
                        // The bitmap is inserted into MediaStore to obtain a file path. That path
                        // is saved under the watch nickname as key, which setImageProfile reads
                        // later, so each nickname keeps its own picture.
                        Uri tempUri = getImageUri(this, bitmap);
                        Preferences.putString(this, Utils.getWatchNickname(), getRealPathFromURI(tempUri));
                        Utils.logData("profile image is " + getRealPathFromURI(tempUri));

                        // The image is cropped before display. Views change only when the result
                        // is non-null.
                        bitmap = Utils.getCroppedBitmap(Utils.getQuadradBitmap(bitmap));
                        if (bitmap != null) {
                            ivProfile.setImageBitmap(bitmap);
                            ivProfile.setVisibility(View.VISIBLE);
                            ivCamera.setVisibility(View.INVISIBLE);
                        }
                        try {
                            // The "image" broadcast tells receivers to reload the profile picture.
                            // A failure to send it is only logged.
                            sendBroadcast(new Intent("image"));
                        }catch (Exception e){
                            e.printStackTrace();
                            Utils.logData("exception occured " + e.toString());
                        }
                    }
                }
                break;
            // picture picked from the gallery
            case 56:
                if (resultCode == Activity.RESULT_OK) {
                    Utils.logData("picture 3");
                    if (data !=null && data.getData() != null) {
                        Uri chosenImageUri = data.getData();
                        // Asks the media provider for the file path of the chosen image, then
                        // decodes that file directly.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA };

                        Cursor cursor = getContentResolver().query(
                                chosenImageUri, filePathColumn, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String path = cursor.getString(columnIndex);
                            cursor.close();
                            // A path that cannot be decoded gives a null bitmap. It is only
                            // logged, and the steps below still run with null.
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            if (bitmap == null){
                                Utils.logData("image bitmap is null");
                            }

                            // A copy of the picked image is inserted into MediaStore, and the
                            // stored path points at that copy, not the original file.
                            Uri tempUri = getImageUri(this, bitmap);
                            Preferences.putString(this, Utils.getWatchNickname(), getRealPathFromURI(tempUri));
                            Utils.logData("profile image is " + getRealPathFromURI(tempUri));

                            bitmap = Utils.getCroppedBitmap(Utils.getQuadradBitmap(bitmap));
                            ivProfile.setImageBitmap(bitmap);
                            ivProfile.setVisibility(View.VISIBLE);
                            ivCamera.setVisibility(View.INVISIBLE);
                            try {
                                sendBroadcast(new Intent("image"));
                            }catch (Exception e){
                                e.printStackTrace();
                                Utils.logData("exception occured " + e.toString());
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Replaced on each successful data response. Case 102 of onRequestPermissionsResult reads its
     * msisdn to place a call.
     */
    public static WatchInfo info;

    /**
     * Asks the server to make the current watch ring. The id is sent in the query string and the
     * parameter map is empty. A toast confirms only when the response carries isok true; any other
     * successful response shows nothing.
     */
    private void startWatchRinging() {
        String url = Utils.baseUrl + "watch/find?id=" + Utils.getWatchId();
        Utils.logData("watch id " + Utils.getWatchId());
        Map<String, String> parametres = new HashMap<>();
        MyVolley.requestJSONObject(url, response -> {
                    Utils.logData("OnResponse arg0 " + response.toString());
                    Utils.logData("watch isok " + response.optBoolean("isok", false));
                    if (response.optBoolean("isok", false)) {
                        myToast.showToast(this, getResources().getString(R.string.request_send_text), false);
                    }
                },
                error -> {
                    Utils.getErrorResponse(this, error, LOG, myToast, "");

                    Utils.logData("onErrorResponse");
                    error.printStackTrace();
                }, parametres, true, true);

    }

    /**
     * Sends one update per known watch without waiting between them, and each result is only
     * logged. With three watches, three requests are queued.
     */
    private void saveDeviceLanguageForAccount(String lang) {
        for (int i = 0; i < Utils.getAllWatches().size(); i++) {
            updateLanguage(lang, Utils.getAllWatches().get(i).getId());
        }
    }
    private void updateLanguage(String lang, String id) {
        // The setting is sent entirely in the query string as key=lang and val set to the given
        // language.
        String url = Utils.baseUrl + "watch/save-settings?id=" + id + "&key=lang" + "&val=" + lang;
        Utils.logData("language url = " + url);
        Map<String, String> parametres = new HashMap<>();
        MyVolley.requestJSONObject(url, response -> {
            Utils.logData("watch isok " + response.optBoolean("isok", false));
        }, error -> {
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, parametres, true, true);
    }

    /**
     * The phone-state check uses request code 88. While it is not granted, a single space is
     * stored under "fcm_token"; once granted, registration runs immediately. The location check
     * asks directly with code 106 unless a rationale is due. In that case it shows the
     * disabled-permission dialog, but only while "get_my_location" is true, which is its default.
     * Code 106 matches no case in onRequestPermissionsResult.
     */
    private Runnable load = () -> {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    88);
            Preferences.putString(BaseTabsActivity.this, "fcm_token", " ");
        } else {
            Utils.logData("check permission status 4");
            Utils.registerInBackground(this);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Utils.logData("check permission status 1");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.logData("check permission status 2");
                if(Preferences.getBoolean(this,"get_my_location", true)) {
                    Utils.openDialogPermissionDisabled(this, "Location");
                }
            } else {
                Utils.logData("check permission status 3");
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        106);
            }
        }
    };

    /**
     * Requires tabLayout to be set up with an adapter that has at least four tabs, or getTabAt
     * returns null. It sets only the unselected icons; the selected one is applied by the caller.
     */
    private void setupTabIcons() {

        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
        tabLayout.getTabAt(3).setIcon(tabIcons[3]);
    }
    /**
     * Index of the tab shown after the first load. It also indexes tabIconsSelected, so it must
     * stay within 0 to 3.
     */
    public int startPosition = 0;
    /**
     * Stays true until the first successful data response. While true, the progress dialog is
     * skipped because rlLoading already covers the screen.
     */
    private boolean firstStart = true;

    public static int mSelectedWatch;

    /**
     * THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in the
     * default serial queue.
     */
    public void getInfo(boolean isFirst, boolean showProg) {
        Utils.logData("getInfo()");
        new DownloadWatchInfo(isFirst, showProg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * doInBackground only posts the progress dialog and queues a Volley request, then returns. The
     * task finishes before the data arrives, and all real work happens in the listeners.
     */
    public class DownloadWatchInfo extends AsyncTask<Void, Void, Void> {
        Dialog pd;
        Map<String, String> parametres;
        boolean isFirst;
        boolean showProgress;

        DownloadWatchInfo(boolean isFirst, boolean showProg) {
            parametres = new HashMap<>();
            this.isFirst = isFirst;
            showProgress = showProg;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // The wait text is read before posting, so the UI lambda only needs the captured
            // string.
            final String pdText = getResources().getString(R.string.wait_message);
            try {
                // Nothing is posted once the activity is finishing, because showing a dialog on a
                // finishing activity would fail.
                if(!isFinishing())
                runOnUiThread(() -> {
                    try {
                        if (showProgress) {
                            // The dialog is shown only when progress was asked for, the network is
                            // available and the first load is over. Otherwise pd stays as it was,
                            // which is why every dismiss checks it for null.
                            if (Utils.isNetworkAvailable(BaseTabsActivity.this) && !firstStart) {

                                pd = new Dialog(BaseTabsActivity.this, R.style.DialogTheme);
                                pd.setContentView(R.layout.custom_progress_dialog);

                                TextView progressText = pd.findViewById(R.id.txt_progress_text);
                                progressText.setText(pdText);

                                pd.setCancelable(false);
                                pd.show();
                                Utils.logData("isNetworkAvailable true");
                            } else {
                                Utils.logData("isNetworkAvailable false");
                            }
                        }
                    } catch (Exception e) {
                        Utils.logData("exception in  pd.show()");
                    }
                });
            }catch (Exception e){e.printStackTrace();}

            String url = Utils.baseUrl +
                        "watch/app-data?id=" + Utils.getWatchId();
            Utils.logData("watch info " + url);

            MyVolley.requestJSONObject(url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Utils.logData("123 OnResponse");
                    // Only a response with isok true changes anything. Any other response leaves
                    // the screen, pd and the loading overlay as they are.
                    boolean isOk = response.optBoolean("isok", false);
                    Utils.logData("watch isok " + isOk);
                    if (isOk) {
                        info = Utils.convertJsonToWatchInfo(response.optJSONObject("data"));
                        String lang = Preferences.getString(BaseTabsActivity.this, "language", "");
                        // The stored language is pushed to every watch when it is set and differs
                        // from the watch's language, ignoring case. "de" against "EN" triggers
                        // updates, while "en" against "EN" does not.
                        if (!lang.equals("") && !lang.equalsIgnoreCase(info.getLang())) {
                            saveDeviceLanguageForAccount(lang);
                        }

                        txtNickname.setText(info.getNickname());

                        // Only first loads rebuild the pager and tabs. Later calls with isFirst
                        // false just refresh the nickname, close the dialog and broadcast.
                        if (isFirst) {
                            setImageProfile();
                            viewPager = findViewById(R.id.pager);
                            FragmentsPagerAdapter adapter = new FragmentsPagerAdapter(BaseTabsActivity.this, getSupportFragmentManager());
                            // Without a pager the listener returns here, which also skips hiding
                            // the overlay, dismissing pd and sending the broadcast.
                            if (viewPager == null) {
                                return;
                            }
                            try {
                                viewPager.setAdapter(adapter);
                            } catch (Exception e) {
                                Utils.logData("exception occurred " + e.toString());
                                e.printStackTrace();
                            }

                            viewPager.setCurrentItem(startPosition);
                            viewPager.setSwipeable(!Utils.isHuawei());
                            findViewById(R.id.devider).setVisibility(View.VISIBLE);
                            tabLayout = findViewById(R.id.tabs);
                            tabLayout.setupWithViewPager(viewPager);

                            setupTabIcons();
                            // The selected icon for the start tab is set by hand, because the
                            // listener added below is not called for a tab that is already
                            // selected.
                            tabLayout.getTabAt(startPosition).setIcon(tabIconsSelected[startPosition]);

                            // The listener is created once and reused. Removing it before adding
                            // means repeated first loads never register it twice. Its callbacks
                            // swap each tab between the icon sets by position, and the superclass
                            // calls switch the pager page.
                            if (viewPagerOnTabSelectedListener == null) {
                                viewPagerOnTabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager){
                                    @Override
                                    public void onTabSelected(TabLayout.Tab tab) {
                                        int position = tab.getPosition();
                                        Utils.logData("onTabSelected position: " + position);
                                        tab.setIcon(tabIconsSelected[position]);
                                        super.onTabSelected(tab);
                                    }

                                    @Override
                                    public void onTabUnselected(TabLayout.Tab tab) {
                                        super.onTabUnselected(tab);
                                        int position = tab.getPosition();
                                        tab.setIcon(tabIcons[position]);
                                    }

                                    @Override
                                    public void onTabReselected(TabLayout.Tab tab) {
                                        super.onTabReselected(tab);
                                        Utils.logData("onTabReselected position: " + tab.getPosition());
                                    }
                                };
                            }
                            tabLayout.removeOnTabSelectedListener(viewPagerOnTabSelectedListener);

                            tabLayout.addOnTabSelectedListener(viewPagerOnTabSelectedListener);
                        }

                        // Only the first successful response hides the full-screen loading layer;
                        // later responses leave it alone.
                        if(firstStart) {
                            firstStart = false;
                            rlLoading.setVisibility(View.GONE);
                        }
                        try {
                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                            }
                        }catch (Exception e){e.printStackTrace();}

                        // reMark mirrors isFirst, so receivers can tell a full rebuild from a
                        // plain refresh.
                        sendBroadcast(new Intent("DATA").putExtra("reMark", isFirst));
                    }
                }

            }, error -> {
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                }catch (Exception e){e.printStackTrace();}
                Utils.getErrorResponse(BaseTabsActivity.this, error, LOG, myToast, "");

                Utils.logData("onErrorResponse");
                error.printStackTrace();
            }, parametres, true, true);
            // Returns at once; the request is still pending at this point.
            return null;
        }
    }

    /**
     * Fetches the current watch's event history into the log dialog's list. If the response has no
     * events array, a toast shows the server message for data.err, or for an empty string when
     * data is absent, and the list stays empty. Entries whose timestamp equals "0000 - 00 - 00
     * 00:00:00" are left out, so three events with one such timestamp give two rows.
     */
    private void setAllEvents() {
        final ArrayList<ItemLogEvent> arrayList = new ArrayList<>();
        String url = Utils.baseUrl +
                "watch/history/events?id=" + Utils.getWatchId();
        Map<String, String> parametres = new HashMap<>();
        Utils.logData("watch info " + url);
        Utils.logData("watch id " + Utils.getWatchId());
        MyVolley.requestJSONObject(url, response -> {
                    Utils.logData("OnResponse arg0 " + response.toString());
                    boolean isOk = response.optBoolean("isok", false);
                    Utils.logData("watch isok " + isOk);
                    JSONObject dataJSON = response.optJSONObject("data");
                    JSONArray events = dataJSON == null ? null : dataJSON.optJSONArray("events");
                    if (events == null) {
                        myToast.showToast(this, ServerErrorCommands.getServerResponseMessage(this,
                                dataJSON == null ? "" : dataJSON.optString("err")), true);
                        return;
                    }
                    for (int i = 0; i < events.length(); i++) {
                        Utils.logData("event log data " + events.optJSONObject(i).optString("timestamp"));
                        if (!events.optJSONObject(i).optString("timestamp").equals("0000 - 00 - 00 00:00:00")) {
                            arrayList.add(new ItemLogEvent(events.optJSONObject(i).optString("event_name"),
                                    events.optJSONObject(i).optString("timestamp")));
                        }
                    }
                    EventLogAdapter adapter = new EventLogAdapter(BaseTabsActivity.this, R.layout.custom_dialog_watch_event_log, arrayList);
                    lvLogs.setAdapter(adapter);
                },
                error -> {

                    Utils.getErrorResponse(BaseTabsActivity.this, error, LOG, myToast, "");

                    Utils.logData("onErrorResponse");
                    error.printStackTrace();
                }, parametres, true, true);

    }
    /**
     * Assigned in the first-load branch of the data response and left null until then.
     */
    public MyViewPager viewPager;

    /**
     * Saves the bitmap into MediaStore with the title "Title" and returns its content Uri.
     * insertImage returns null on failure, and then an empty Uri is returned instead of null.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        }catch (Exception e){ Utils.logData(e.toString());}
        // The byte stream above is not read again; the bitmap itself is what gets inserted.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        if(path == null)
            return Uri.parse("");
        return Uri.parse(path);
    }


    /**
     * Reads the DATA column from the first row the Uri yields and returns "" when the query gives
     * no cursor. Each call runs a new query, so the two calls in onActivityResult query twice.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String path  = "";
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            path = cursor.getString(idx);
            cursor.close();
        }
        return path;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Utils.logData("onRequestPermissionsResult activity");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes match the requests made elsewhere: 88 for phone state, 100 for camera plus
        // storage, and 105 for storage before the gallery. Case 102 places a call to info's
        // msisdn. Cases 88 and 104 retry registration once granted.
        switch (requestCode) {
            // phone call
            case 102: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Utils.logData("Permission is granted");


                    startActivity(new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + info.getMsisdn())));
                } else {

                    Utils.logData("Permission is not granted");

                }
                return;
            }
            // camera and storage for taking a picture
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    Utils.logData("Permission is granted");


                    startActivityForResult(new Intent("android.media.action.IMAGE_CAPTURE"), 55);
                    Utils.logData("picture 2");
                } else {

                    Utils.logData("Permission is not granted");

                }
                return;
            }
            // phone state
            case 88: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Utils.registerInBackground(this);
                }
                // break and the return statements in the other cases behave the same here, since
                // nothing follows the switch.
                break;
            }
            case 104: {
                try {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Utils.logData("Permission is granted");

                        Utils.registerInBackground(this);
                    } else {

                        Utils.logData("Permission is not granted");


                    }
                }catch (Exception e){e.printStackTrace();}

                return;
            }
            // storage for picking from the gallery
            case 105: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Utils.logData("Permission is granted");

                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, 56);
                } else {

                    Utils.logData("Permission is not granted");

                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Volley is re-initialised each time the screen returns. A NullPointerException thrown by
        // super.onResume is caught and ignored, so the activity keeps running.
        MyVolley.init(this);
        try {
            super.onResume();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Loads the picture saved under the current watch nickname, or shows the camera icon when no
     * path is stored. A failed load leaves bitmap null, which then goes into the crop helpers. If
     * they throw an Exception, the camera icon is shown; an OutOfMemoryError is only printed and
     * leaves both views as they were.
     */
    private void setImageProfile(){
        Utils.logData("set image profile 1");
        String profilePath = Preferences.getString(this,
                    Utils.getWatchNickname(), "");

            if (!profilePath.equals("")){
                Utils.logData("set image profile 2");
                Bitmap bitmap = null;
                try {
                    // The stored value is a plain file path, so it is turned into a file Uri
                    // before loading.
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),
                            Uri.parse("file:///" + profilePath));
                    Utils.logData("set image profile 3");
                }catch (Exception e){
                    Utils.logData("set image profile 4");
                    e.printStackTrace();
                }
                try {
                    Utils.logData("set image profile 5");
                    bitmap = Utils.getCroppedBitmap(Utils.getQuadradBitmap(bitmap));
                    ivProfile.setImageBitmap(bitmap);
                    ivProfile.setVisibility(View.VISIBLE);
                    ivCamera.setVisibility(View.INVISIBLE);
                }catch (OutOfMemoryError e){
                    e.printStackTrace();
                }
                catch (Exception e){
                    Utils.logData("set image profile 6");
                    ivProfile.setVisibility(View.INVISIBLE);
                    ivCamera.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }else{
                Utils.logData("set image profile 7");
                ivProfile.setVisibility(View.INVISIBLE);
                ivCamera.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Does nothing on devices without a camera. If both permissions are granted, the camera opens
     * with code 55. If either rationale is due, nothing happens beyond logging, so the user sees
     * no prompt. Otherwise both permissions are requested together with code 100.
     */
    private void makePicture() {
        Utils.logData("ivCamera clicked");
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Utils.logData("device has camera");
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                Utils.logData("check permission status 4");
                startActivityForResult(new Intent("android.media.action.IMAGE_CAPTURE"), 55);

            } else {
                Utils.logData("check permission status 1");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Utils.logData("check permission status 2");
                } else {
                    Utils.logData("check permission status 3");
                    ActivityCompat.requestPermissions(this,
                            permissions, 100);
                }
            }
        }
    }
    /**
     * The same pattern for the gallery: with storage granted, the picker opens with code 56.
     * Without it, the permission is requested with code 105 unless a rationale is due, in which
     * case only a log line is written.
     */
    private void getPictureFromGallery() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Utils.logData("check permission status 1");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Utils.logData("check permission status 2");
            } else {
                Utils.logData("check permission status 3");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        105);
            }
        } else {
            Utils.logData("check permission status 4");
            Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, 56);
        }
    }

    /**
     * Unselected tab icons, indexed by tab position. They stay parallel to tabIconsSelected, so
     * both arrays must keep the same order and length.
     */
    private final int[] tabIcons = {
            R.drawable.location2,
            R.drawable.footprints2,
            R.drawable.intercom2,
            R.drawable.health_rewards2
    };
    private final int[] tabIconsSelected = {
            R.drawable.location_2,
            R.drawable.footprints_2,
            R.drawable.intercom_2,
            R.drawable.health_rewards_2
    };
    /**
     * Static, so the data response can set the nickname through this field. onCreate assigns it
     * before the first getInfo call.
     */
    public static TextView txtNickname;

    @Override
    protected void onDestroy() {
        Utils.logData("onDestroy called");
        super.onDestroy();
    }
}
