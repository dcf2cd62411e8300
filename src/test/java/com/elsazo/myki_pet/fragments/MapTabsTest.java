/*
 * Tests the position and path pages of BaseTabsActivity's pager against the test server, each test
 * editing a watch's server record through watch() to set up its case. openTabs signs in with the
 * given watch, then waits in turn for the app-data request, the pager's adapter and the chosen
 * page's view; page, mapOf, text and res read fragments, maps, texts and drawable resources back
 * out. setUp resets the static watch info and FragmentMapPath.firstTime, which would otherwise
 * carry over between tests in the same JVM.
 */
package com.elsazo.myki_pet.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.TestSupport;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

import static com.elsazo.myki_pet.TestSupport.waitFor;
import static com.elsazo.myki_pet.TestSupport.waitForRequest;
import static com.elsazo.myki_pet.TestSupport.watch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Position and Path tabs; the static helpers serve the other tab tests too.
@RunWith(RobolectricTestRunner.class)
public class MapTabsTest {

    /**
     * Public so other tab tests can open the same watch.
     */
    public static final String REX = "100000000000001";
    private BaseTabsActivity tabs;

    @Before
    public void setUp() {
        TestSupport.startServer();
        BaseTabsActivity.info = null;
        FragmentMapPath.firstTime = true;
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    public static BaseTabsActivity openTabs(String watchId, int page) throws Exception {
        TestSupport.signInDemo(watchId);
        BaseTabsActivity tabs = Robolectric.buildActivity(BaseTabsActivity.class).setup().get();
        waitForRequest("GET watch/app-data");
        waitFor(() -> tabs.viewPager != null && tabs.viewPager.getAdapter() != null);
        tabs.viewPager.setCurrentItem(page);
        waitFor(() -> page(tabs, page).getView() != null);
        return tabs;
    }

    public static Fragment page(BaseTabsActivity tabs, int page) {
        return ((FragmentPagerAdapter) tabs.viewPager.getAdapter()).getItem(page);
    }

    /**
     * getMapAsync hands the map to a callback; map[0] is read right after the call, so it is
     * non-null only when the callback has already run by then. The one-element array lets the
     * lambda store the result.
     */
    public static GoogleMap mapOf(Fragment f, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Resource id the image view's current drawable was created from, read through its shadow.
     */
    public static int res(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private View open(String watchId, int page) throws Exception {
        tabs = openTabs(watchId, page);
        return page(tabs, page).getView();
    }

    @Test
    public void positionTabShowsWatchAndPanel() throws Exception {
        View v = open(REX, 0);
        GoogleMap map = mapOf(page(tabs, 0), R.id.googlemap);
        assertEquals(1, map.getMarkers().size());
        assertEquals(42.6977, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        // The panel mixes formats: a space before % for signal but none for battery, and the speed
        // unit written straight after the number.
        assertEquals("00:25", text(v, R.id.txt_hour));
        assertEquals("70 %", text(v, R.id.txt_gprs));
        assertEquals("80%", text(v, R.id.txt_battery));
        assertEquals("7 GPS", text(v, R.id.txt_gps));
        assertEquals("3km/h", text(v, R.id.txt_speed));
        assertEquals(R.drawable.full_battery, res(v.findViewById(R.id.iv_battery)));
        assertEquals(View.GONE, v.findViewById(R.id.rl_dnd_mode).getVisibility());
    }

    @Test
    public void dndBadgeDialogStopsDndOnServer() throws Exception {
        // With dnd_active set the badge shows; rejecting in its dialog sends watch/dnd with status
        // 0, which hides the badge and clears the flag on the server.
        watch(REX).getJSONObject("live").put("dnd_active", 1);
        View v = open(REX, 0);
        View badge = v.findViewById(R.id.rl_dnd_mode);
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(tabs.getString(R.string.do_not_disturb_mode_title),
                ((TextView) dialog.findViewById(R.id.txt_dialog_title)).getText().toString());
        dialog.findViewById(R.id.btn_reject).performClick();
        waitFor(() -> badge.getVisibility() == View.GONE);
        assertTrue(TestSupport.server.requests().contains("GET watch/dnd?id=" + REX + "&status=0"));
        assertEquals(0, watch(REX).getJSONObject("live").getInt("dnd_active"));
    }

    @Test
    public void centreButtonAsksWatchForPosition() throws Exception {
        View v = open(REX, 0);
        View centre = v.findViewById(R.id.rl_center_marker);
        centre.performClick();
        // The tap puts searching in the time field and disables the button before the watch/cr/
        // request is seen.
        assertEquals(tabs.getString(R.string.searching), text(v, R.id.txt_hour));
        assertFalse(centre.isEnabled());
        waitForRequest("GET watch/cr/?id=" + REX);
    }

    @Test
    public void refusedCentreRequestEnablesTheButtonAgain() throws Exception {
        View v = open(REX, 0);
        watch(REX).put("owner", "");  // the server now refuses the request
        View centre = v.findViewById(R.id.rl_center_marker);
        centre.performClick();
        // The time field leaving searching marks that the refused reply has been handled; the
        // button must then be usable again.
        waitFor(() -> !text(v, R.id.txt_hour).equals(tabs.getString(R.string.searching)));
        assertTrue(centre.isEnabled());
    }

    @Test
    public void positionTabWithoutWatchInfoResumesAndPauses() {
        // no watch info: the tab makes no view, yet it is resumed and paused
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        Fragment position = new FragmentMapPosition();
        // commitNow attaches the fragment synchronously, so its resumed state can be asserted
        // straight away.
        host.get().getSupportFragmentManager().beginTransaction().add(position, null).commitNow();
        assertTrue(position.isResumed());
        host.pause();
        // Pausing works with no view, and none is created.
        assertNull(position.getView());
    }

    @Test
    public void offlineWatchShowsOfflineDialog() throws Exception {
        String mia = "100000000000002";
        // Mia's first position is moved to 14:20 yesterday, in ISO date form, which makes the page
        // open the offline dialog with that time.
        watch(mia).getJSONArray("positions").getJSONObject(0).put("takenat", LocalDate.now().minusDays(1) + " 14:20:00");
        View v = open(mia, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("14:20:00", ((TextView) dialog.findViewById(R.id.txt_hour)).getText().toString());
        // an older GSM fix: its day and 24-hour time, GSM in the panel and no speed
        assertTrue(text(v, R.id.txt_hour).endsWith(" 14:20"));
        assertEquals("GSM", text(v, R.id.txt_gps));
        assertEquals("0km/h", text(v, R.id.txt_speed));
    }

    @Test
    public void compassAndDistanceFollowHeadingBroadcasts() throws Exception {
        // Location permissions are granted before opening so the page may use the phone's location
        // for the distance.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        View v = open(REX, 0);
        // The positionChanged broadcast carries the heading in its degree extra; the orientation
        // arrow is rotated to it, 45° here.
        tabs.sendBroadcast(new Intent("positionChanged").putExtra("degree", 45.0));
        waitFor(() -> true);
        assertEquals(45f, v.findViewById(R.id.iv_orientation).getRotation(), 0.01f);

        // The phone sits 0.01° of latitude north of Rex's 42.6977; that difference alone is about
        // 1.11 km, shown to two decimals after the watch nickname.
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(42.7077);
        phone.setLongitude(23.3219);
        shadowOf((LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
        waitFor(() -> text(v, R.id.txt_distance).endsWith("km"));
        assertEquals("Distance to Rex: 1.11km", text(v, R.id.txt_distance));
    }

    @Test
    public void pathTabListsDaysAndShowsChosenDay() throws Exception {
        View v = open(REX, 1);
        GoogleMap map = mapOf(page(tabs, 1), R.id.map);
        // today: three fixes; the magnet drops the GSM one close to the first
        waitFor(() -> map.getMarkers().size() == 2);
        // The page opens on Today with a 500 m zone circle; the day list has three entries with
        // Today last, so entry 0 is the oldest.
        assertEquals("Today", text(v, R.id.txt_chosed_day));
        assertEquals(500, map.getCircles().get(0).getRadius(), 1e-6);
        ListView days = v.findViewById(R.id.lv_days_moves);
        assertEquals(3, days.getAdapter().getCount());
        assertEquals("Today", days.getAdapter().getItem(2));

        v.findViewById(R.id.rl_currnet_day).performClick();
        // Picking entry 0 shows its label and fetches that day's history by ISO date, two days
        // before today; its second marker is a wifi fix at 42.6981 with the pink small icon.
        days.performItemClick(null, 0, 0);
        assertEquals(days.getAdapter().getItem(0), text(v, R.id.txt_chosed_day));
        waitForRequest("GET watch/history/position?id=" + REX + "&day=" + LocalDate.now().minusDays(2));
        waitFor(() -> map.getMarkers().size() == 2 && map.getMarkers().get(1).getPosition().latitude == 42.6981);
        assertEquals(R.drawable.small_marker_wifi_pink, map.getMarkers().get(1).getIcon().getResourceId());
    }

    @Test
    public void magnetOffThenPlaybackStepsThroughMarkersAtThreeSpeeds() throws Exception {
        View v = open(REX, 1);
        GoogleMap map = mapOf(page(tabs, 1), R.id.map);
        waitFor(() -> map.getMarkers().size() == 2);
        assertEquals(R.drawable.magnet_on, res(v.findViewById(R.id.iv_magnet)));
        // Turning the magnet off shows all three fixes, the GSM one second with small_marker_gprs,
        // and stores Magnet as false.
        v.findViewById(R.id.rl_magnet).performClick();
        assertEquals(3, map.getMarkers().size());
        assertEquals(R.drawable.small_marker_gprs, map.getMarkers().get(1).getIcon().getResourceId());
        assertEquals(R.drawable.magnet_off, res(v.findViewById(R.id.iv_magnet)));
        assertFalse(Preferences.getBoolean(tabs, "Magnet", true));
        View play = v.findViewById(R.id.rl_play);
        View icon = v.findViewById(R.id.iv_play);

        // Each press steps the play icon from film_21 through film_22 and film_23 to film_2, the
        // last one stopping playback and hiding the info window. Playback starts from one marker
        // and adds one per step: at the film_22 speed 1000 ms of looper time adds the second with
        // its info window open, and 500 ms more adds the third.
        play.performClick();
        assertEquals(1, map.getMarkers().size());
        assertEquals(R.drawable.film_21, res(icon));
        play.performClick();
        assertEquals(R.drawable.film_22, res(icon));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, map.getMarkers().size());
        assertTrue(map.getMarkers().get(1).isInfoWindowShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, map.getMarkers().size());
        play.performClick();
        assertEquals(R.drawable.film_23, res(icon));
        play.performClick();
        assertEquals(R.drawable.film_2, res(icon));
        assertFalse(map.getMarkers().get(2).isInfoWindowShown());
    }

    @Test
    public void safeZoneTogglesSaveActive() throws Exception {
        View v = open(REX, 1);
        GoogleMap map = mapOf(page(tabs, 1), R.id.map);
        waitFor(() -> map.getMarkers().size() == 2);
        ToggleButton zone1 = v.findViewById(R.id.tb_savezone1);
        // Zone 1 starts active; unchecking it saves safe_zone_1 as a JSON string with active 0,
        // removes its circle from the map and toasts 'Request sent.'.
        assertTrue(zone1.isChecked());
        zone1.performClick();
        waitFor(() -> "Request sent.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject settings = watch(REX).getJSONObject("settings");
        JSONObject saved = new JSONObject(settings.getString("safe_zone_1"));
        assertEquals(0, saved.getInt("active"));
        assertEquals(0, map.getCircles().size());

        // zone 2 was never drawn: its toggle has nothing to save
        v.findViewById(R.id.tb_savezone2).performClick();
        waitFor(() -> true);
        assertFalse(settings.has("safe_zone_2"));
    }
}
