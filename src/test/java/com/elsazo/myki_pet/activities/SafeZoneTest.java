package com.elsazo.myki_pet.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.TestSupport;
import com.elsazo.myki_pet.fragments.FragmentMapPath;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SafeZoneTest {

    private static final String REX = "100000000000001";
    private BaseTabsActivity tabs;
    private GoogleMap pathMap;
    private FragmentMapPath path;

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

    /** The tabs screen on its Path tab, where the safe-zone rows are, with today's path drawn. */
    private void openPathTab() throws Exception {
        TestSupport.signInDemo(REX);
        tabs = Robolectric.buildActivity(BaseTabsActivity.class).setup().get();
        TestSupport.waitForRequest("GET watch/app-data");
        TestSupport.waitFor(() -> tabs.viewPager != null && tabs.viewPager.getAdapter() != null);
        tabs.viewPager.setCurrentItem(1);
        TestSupport.waitFor(() -> (path = pathFragment()) != null && path.getView() != null);
        ((SupportMapFragment) path.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> pathMap = m);
        TestSupport.waitFor(() -> pathMap.getMarkers().size() == 2);
    }

    private FragmentMapPath pathFragment() {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentMapPath) return (FragmentMapPath) f;
        }
        return null;
    }

    private static void hold(View button, long ms) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static JSONObject setting(String key) throws Exception {
        return new JSONObject(TestSupport.watch(REX).getJSONObject("settings").getString(key));
    }

    @Test
    public void drawnZoneIsResizedAndSaved() throws Exception {
        openPathTab();
        path.getView().findViewById(R.id.rl_savezone1).performClick();
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        SaveZoneActivity screen = Robolectric.buildActivity(SaveZoneActivity.class, intent).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Circle circle = map[0].getCircles().get(0);
        assertEquals(42.6977, circle.getCenter().latitude, 1e-9);
        assertEquals(23.3219, circle.getCenter().longitude, 1e-9);
        assertEquals(500, circle.getRadius(), 1e-6);

        hold(screen.findViewById(R.id.btn_plus), 1000);
        assertEquals(550, map[0].getCircles().get(0).getRadius(), 1e-6);
        hold(screen.findViewById(R.id.btn_minus), 500);
        assertEquals(525, map[0].getCircles().get(0).getRadius(), 1e-6);

        screen.findViewById(R.id.btn_ok).performClick();
        TestSupport.waitFor(screen::isFinishing);
        JSONObject saved = setting("safe_zone_1");
        assertEquals(42.6977, saved.getDouble("lat"), 1e-9);
        assertEquals(23.3219, saved.getDouble("lon"), 1e-9);
        assertEquals(0.525, saved.getDouble("radius"), 1e-9);
        assertEquals(1, saved.getInt("active"));
        assertEquals("00:00-23:59", saved.getString("time"));
        assertEquals(saved.toString(), new JSONObject(BaseTabsActivity.info.getSafe_zone_1()).toString());
        assertEquals(525, pathMap.getCircles().get(0).getRadius(), 1e-6);
    }

    private static String hours(TimePicker picker) {
        return picker.getCurrentHour() + ":" + picker.getCurrentMinute();
    }

    @Test
    public void pickedHoursAreSavedForTheZone() throws Exception {
        openPathTab();
        Intent intent = new Intent(tabs, PickHourActivity.class).putExtra("key", "safe_zone_1")
                .putExtra("lat", 42.6977).putExtra("lon", 23.3219).putExtra("radius", 0.5);
        PickHourActivity screen = Robolectric.buildActivity(PickHourActivity.class, intent).setup().get();
        TimePicker from = screen.findViewById(R.id.tp_from);
        TimePicker to = screen.findViewById(R.id.tp_to);
        assertEquals("0:0", hours(from));
        assertEquals("23:59", hours(to));

        from.setCurrentHour(7);
        from.setCurrentMinute(5);
        to.setCurrentHour(18);
        to.setCurrentMinute(30);
        screen.findViewById(R.id.btn_ok).performClick();
        TestSupport.waitFor(screen::isFinishing);
        JSONObject saved = setting("safe_zone_1");
        assertEquals("07:05-18:30", saved.getString("time"));
        assertEquals(42.6977, saved.getDouble("lat"), 1e-9);
        assertEquals(0.5, saved.getDouble("radius"), 1e-9);
        assertEquals(1, saved.getInt("active"));
        assertEquals("07:05-18:30", new JSONObject(BaseTabsActivity.info.getSafe_zone_1()).getString("time"));
    }

    @Test
    public void zoneWithoutSettingsStartsFromDefaults() throws Exception {
        // the watch's last fix moved away from zone 1, so the new zone is drawn around it
        JSONObject last = TestSupport.watch(REX).getJSONArray("positions").getJSONObject(8);
        last.put("latitude", 42.71).put("longitude", 23.33);
        openPathTab();
        path.getView().findViewById(R.id.rl_savezone2).performClick();
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals("safe_zone_2", intent.getStringExtra("key"));
        SaveZoneActivity zone = Robolectric.buildActivity(SaveZoneActivity.class, intent).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) zone.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertEquals(42.71, map[0].getCircles().get(0).getCenter().latitude, 1e-9);
        assertEquals(23.33, map[0].getCircles().get(0).getCenter().longitude, 1e-9);
        assertEquals(50, map[0].getCircles().get(0).getRadius(), 1e-6);
        // already below the 100 m floor: minus does not shrink it
        hold(zone.findViewById(R.id.btn_minus), 500);
        assertEquals(50, map[0].getCircles().get(0).getRadius(), 1e-6);

        PickHourActivity hours = Robolectric.buildActivity(PickHourActivity.class,
                new Intent(tabs, PickHourActivity.class).putExtra("key", "safe_zone_2")).setup().get();
        assertEquals("19:0", hours(hours.findViewById(R.id.tp_from)));
        assertEquals("8:0", hours(hours.findViewById(R.id.tp_to)));
    }

    @Test
    public void screensCloseWithoutWatchInfo() {
        BaseTabsActivity.info = null;
        Intent intent = new Intent().putExtra("key", "safe_zone_1");
        assertTrue(Robolectric.buildActivity(SaveZoneActivity.class, intent).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(PickHourActivity.class, intent).create().get().isFinishing());
    }
}
