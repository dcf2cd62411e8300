package com.elsazo.myki_pet.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ToggleButton;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.TestSupport;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.activities.SaveZoneActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTabsTest {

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

    private <T extends Fragment> T open(String watchId, int page, Class<T> type) throws Exception {
        TestSupport.signInDemo(watchId);
        tabs = Robolectric.buildActivity(BaseTabsActivity.class).setup().get();
        TestSupport.waitForRequest("GET watch/app-data");
        TestSupport.waitFor(() -> tabs.viewPager != null && tabs.viewPager.getAdapter() != null);
        tabs.viewPager.setCurrentItem(page);
        TestSupport.waitFor(() -> find(type) != null && find(type).getView() != null);
        return find(type);
    }

    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static GoogleMap mapOf(Fragment f, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static boolean commandSent(String command) {
        try {
            JSONArray all = TestSupport.commands("100000000000001");
            for (int i = 0; i < all.length(); i++) {
                if (all.getString(i).equals(command)) return true;
            }
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void positionTabShowsWatchAndPanel() throws Exception {
        FragmentMapPosition f = open("100000000000001", 0, FragmentMapPosition.class);
        GoogleMap map = mapOf(f, R.id.googlemap);
        assertEquals(1, map.getMarkers().size());
        assertEquals(42.6977, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(23.3219, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals("00:25", text(f, R.id.txt_hour));
        assertEquals("70 %", text(f, R.id.txt_gprs));
        assertEquals("80%", text(f, R.id.txt_battery));
        assertEquals("7 GPS", text(f, R.id.txt_gps));
        assertEquals("3" + f.getString(R.string.km_h), text(f, R.id.txt_speed));
        assertEquals(View.GONE, f.getView().findViewById(R.id.rl_dnd_mode).getVisibility());
    }

    @Test
    public void dndBadgeDialogStopsDndOnServer() throws Exception {
        TestSupport.watch("100000000000001").getJSONObject("live").put("dnd_active", 1);
        FragmentMapPosition f = open("100000000000001", 0, FragmentMapPosition.class);
        View badge = f.getView().findViewById(R.id.rl_dnd_mode);
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(f.getString(R.string.do_not_disturb_mode_title),
                ((TextView) dialog.findViewById(R.id.txt_dialog_title)).getText().toString());
        dialog.findViewById(R.id.btn_reject).performClick();
        assertTrue(!dialog.isShowing());
        TestSupport.waitFor(() -> badge.getVisibility() == View.GONE);
        assertTrue(TestSupport.server.requests().contains("GET watch/dnd?id=100000000000001&status=0"));
        assertEquals(0, TestSupport.watch("100000000000001").getJSONObject("live").getInt("dnd_active"));
    }

    @Test
    public void centreButtonAsksWatchForPosition() throws Exception {
        FragmentMapPosition f = open("100000000000001", 0, FragmentMapPosition.class);
        View centre = f.getView().findViewById(R.id.rl_center_marker);
        centre.performClick();
        assertEquals(f.getString(R.string.searching), text(f, R.id.txt_hour));
        assertTrue(!centre.isEnabled());
        TestSupport.waitFor(() -> commandSent("watch/cr"));
    }

    @Test
    public void offlineWatchShowsOfflineDialog() throws Exception {
        FragmentMapPosition f = open("100000000000002", 0, FragmentMapPosition.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("12:00:00", ((TextView) dialog.findViewById(R.id.txt_hour)).getText().toString());
        assertNotNull(dialog.findViewById(R.id.btn_ok));
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(!dialog.isShowing());
        // the GSM fix shows GSM in the panel and no speed
        assertEquals("GSM", text(f, R.id.txt_gps));
        assertEquals("0" + f.getString(R.string.km_h), text(f, R.id.txt_speed));
    }

    @Test
    public void compassAndDistanceFollowHeadingBroadcasts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        FragmentMapPosition f = open("100000000000001", 0, FragmentMapPosition.class);
        tabs.sendBroadcast(new Intent("positionChanged").putExtra("degree", 45.0));
        TestSupport.waitFor(() -> true);
        assertEquals(45f, f.getView().findViewById(R.id.iv_orientation).getRotation(), 0.01f);

        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(42.7077);
        phone.setLongitude(23.3219);
        phone.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(phone);
        TestSupport.waitFor(() -> text(f, R.id.txt_distance).endsWith("km"));
        assertEquals("Distance to Rex: 1.11km", text(f, R.id.txt_distance));
    }

    private static int res(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pathTabListsDaysAndShowsChosenDay() throws Exception {
        FragmentMapPath f = open("100000000000001", 1, FragmentMapPath.class);
        GoogleMap map = mapOf(f, R.id.map);
        // today: three fixes, the magnet drops the GSM one close to the first
        TestSupport.waitFor(() -> map.getMarkers().size() == 2);
        assertEquals("Today", text(f, R.id.txt_chosed_day));
        assertEquals(1, map.getCircles().size());
        assertEquals(500, map.getCircles().get(0).getRadius(), 1e-6);
        ListView days = f.getView().findViewById(R.id.lv_days_moves);
        assertEquals(3, days.getAdapter().getCount());
        assertEquals("Today", days.getAdapter().getItem(2));

        f.getView().findViewById(R.id.rl_currnet_day).performClick();
        assertEquals(View.VISIBLE, days.getVisibility());
        days.performItemClick(null, 0, 0);
        assertEquals(View.GONE, days.getVisibility());
        assertEquals(days.getAdapter().getItem(0), text(f, R.id.txt_chosed_day));
        TestSupport.waitForRequest("GET watch/history/position?id=100000000000001&day=" + LocalDate.now().minusDays(2));
        TestSupport.waitFor(() -> map.getMarkers().size() == 2 && map.getMarkers().get(1).getPosition().latitude == 42.6981);
        assertEquals(R.drawable.small_marker_gps2, map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(R.drawable.small_marker_wifi_pink, map.getMarkers().get(1).getIcon().getResourceId());
    }

    @Test
    public void magnetToggleSwitchesThinnedPathAndIsStored() throws Exception {
        FragmentMapPath f = open("100000000000001", 1, FragmentMapPath.class);
        GoogleMap map = mapOf(f, R.id.map);
        TestSupport.waitFor(() -> map.getMarkers().size() == 2);
        ImageView icon = f.getView().findViewById(R.id.iv_magnet);
        assertEquals(R.drawable.magnet_on, res(icon));
        f.getView().findViewById(R.id.rl_magnet).performClick();
        assertEquals(3, map.getMarkers().size());
        assertEquals(R.drawable.small_marker_gprs, map.getMarkers().get(1).getIcon().getResourceId());
        assertEquals(R.drawable.magnet_off, res(icon));
        assertFalse(Preferences.getBoolean(tabs, "Magnet", true));
        f.getView().findViewById(R.id.rl_magnet).performClick();
        assertEquals(2, map.getMarkers().size());
        assertTrue(Preferences.getBoolean(tabs, "Magnet", false));
    }

    @Test
    public void playbackStepsThroughMarkersAtThreeSpeeds() throws Exception {
        Preferences.putBoolean(RuntimeEnvironment.getApplication(), "Magnet", false);
        FragmentMapPath f = open("100000000000001", 1, FragmentMapPath.class);
        GoogleMap map = mapOf(f, R.id.map);
        TestSupport.waitFor(() -> map.getMarkers().size() == 3);
        View play = f.getView().findViewById(R.id.rl_play);
        ImageView icon = f.getView().findViewById(R.id.iv_play);

        play.performClick();
        assertEquals(1, map.getMarkers().size());
        assertEquals(R.drawable.film_21, res(icon));
        play.performClick();
        assertEquals(R.drawable.film_22, res(icon));
        idle(1000);
        assertEquals(2, map.getMarkers().size());
        assertTrue(map.getMarkers().get(1).isInfoWindowShown());
        assertFalse(map.getMarkers().get(0).isInfoWindowShown());
        idle(500);
        assertEquals(3, map.getMarkers().size());
        play.performClick();
        assertEquals(R.drawable.film_23, res(icon));
        play.performClick();
        assertEquals(R.drawable.film_2, res(icon));
        assertEquals(3, map.getMarkers().size());
        assertFalse(map.getMarkers().get(2).isInfoWindowShown());
    }

    @Test
    public void safeZoneTogglesSaveActiveAndRowOpensDrawing() throws Exception {
        FragmentMapPath f = open("100000000000001", 1, FragmentMapPath.class);
        GoogleMap map = mapOf(f, R.id.map);
        TestSupport.waitFor(() -> map.getMarkers().size() == 2);
        ToggleButton zone1 = f.getView().findViewById(R.id.tb_savezone1);
        assertTrue(zone1.isChecked());
        zone1.performClick();
        TestSupport.waitFor(() -> "Request sent.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject saved = new JSONObject(TestSupport.watch("100000000000001").getJSONObject("settings").getString("safe_zone_1"));
        assertEquals(0, saved.getInt("active"));
        assertEquals(0.5, saved.getDouble("radius"), 1e-9);
        assertEquals(0, map.getCircles().size());
        assertFalse(zone1.isChecked());

        // zone 2 was never drawn: its toggle has nothing to save
        ((ToggleButton) f.getView().findViewById(R.id.tb_savezone2)).performClick();
        TestSupport.waitFor(() -> true);
        assertFalse(TestSupport.watch("100000000000001").getJSONObject("settings").has("safe_zone_2"));

        f.getView().findViewById(R.id.rl_savezone1).performClick();
        Intent draw = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SaveZoneActivity.class.getName(), draw.getComponent().getClassName());
        assertEquals("safe_zone_1", draw.getStringExtra("key"));
        assertEquals(0, draw.getIntExtra("active", -1));
    }
}
