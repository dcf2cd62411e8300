/*
 * Tests editing a watch's safe zones: opening SaveZoneActivity from the Path tab, resizing its
 * circle with the plus and minus buttons, saving it, switching it off, and setting its active
 * hours in PickHourActivity. It reuses MapTabsTest's helpers to open the tab screen for REX and to
 * reach the map on the Path page. BaseTabsActivity.info and FragmentMapPath.firstTime are static
 * and reset before each test, so no watch data or first-draw state carries over from an earlier
 * test. Saved values are read back from the server's settings, where each zone is stored as JSON
 * text.
 */
package com.elsazo.myki_pet.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TimePicker;

import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.TestSupport;
import com.elsazo.myki_pet.fragments.FragmentMapPath;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.elsazo.myki_pet.TestSupport.waitFor;
import static com.elsazo.myki_pet.TestSupport.watch;
import static com.elsazo.myki_pet.fragments.MapTabsTest.mapOf;
import static com.elsazo.myki_pet.fragments.MapTabsTest.openTabs;
import static com.elsazo.myki_pet.fragments.MapTabsTest.REX;
import static com.elsazo.myki_pet.fragments.MapTabsTest.page;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SafeZoneTest {

    private BaseTabsActivity tabs;
    /**
     * The Path tab's map, used to see the zones redrawn after a save.
     */
    private GoogleMap pathMap;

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

    // the zones are edited from the Path tab, which redraws them after a save
    private void openPathTab() throws Exception {
        tabs = openTabs(REX, 1);
        pathMap = mapOf(page(tabs, 1), R.id.map);
        // Holds the test until the Path map shows two markers, so the zone rows are used only
        // after the tab has drawn the server's data.
        waitFor(() -> pathMap.getMarkers().size() == 2);
    }

    private SaveZoneActivity drawZone(int row) {
        // Tapping a zone row starts SaveZoneActivity, and the recorded intent is used to build
        // that screen.
        page(tabs, 1).getView().findViewById(row).performClick();
        return Robolectric.buildActivity(SaveZoneActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
    }

    private static Circle circle(SaveZoneActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0].getCircles().get(0);
    }

    private static void hold(View button, long ms) {
        // Presses, advances the main looper clock by ms, then releases, so the radius keeps
        // changing for as long as the button is held.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static JSONObject saved(String key) throws Exception {
        // Zone settings are stored on the server as JSON text and parsed here.
        return new JSONObject(watch(REX).getJSONObject("settings").getString(key));
    }

    private static String hours(TimePicker picker) {
        // Hour and minute are not zero-padded, e.g. 0:0 or 23:59.
        return picker.getCurrentHour() + ":" + picker.getCurrentMinute();
    }

    @Test
    public void drawnZoneIsResizedAndSaved() throws Exception {
        openPathTab();
        SaveZoneActivity screen = drawZone(R.id.rl_savezone1);
        // Zone 1 as seeded: centre 42.6977, 23.3219 and a radius of 500 m.
        assertEquals(42.6977, circle(screen).getCenter().latitude, 1e-9);
        assertEquals(23.3219, circle(screen).getCenter().longitude, 1e-9);
        assertEquals(500, circle(screen).getRadius(), 1e-6);
        hold(screen.findViewById(R.id.btn_plus), 1000);
        // Plus held for 1000 ms adds 50 m (500 to 550); minus held for 500 ms takes off 25 m,
        // giving 525.
        assertEquals(550, circle(screen).getRadius(), 1e-6);
        hold(screen.findViewById(R.id.btn_minus), 500);
        assertEquals(525, circle(screen).getRadius(), 1e-6);

        screen.findViewById(R.id.btn_ok).performClick();
        waitFor(screen::isFinishing);
        JSONObject zone = saved("safe_zone_1");
        assertEquals(42.6977, zone.getDouble("lat"), 1e-9);
        // The server stores the radius in kilometres, so 525 m is saved as 0.525.
        assertEquals(0.525, zone.getDouble("radius"), 1e-9);
        assertEquals(1, zone.getInt("active"));
        // The saved zone covers the whole day.
        assertEquals("00:00-23:59", zone.getString("time"));
        // The shared WatchInfo holds exactly the saved JSON, and the Path map redraws its circle
        // at 525 m.
        assertEquals(zone.toString(), new JSONObject(BaseTabsActivity.info.getSafe_zone_1()).toString());
        assertEquals(525, pathMap.getCircles().get(0).getRadius(), 1e-6);

        // switching the zone off afterwards keeps the new radius
        ShadowToast.reset();
        page(tabs, 1).getView().findViewById(R.id.tb_savezone1).performClick();
        waitFor(() -> "Request sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, saved("safe_zone_1").getInt("active"));
        assertEquals(0.525, saved("safe_zone_1").getDouble("radius"), 1e-9);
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
        // For zone 1 the pickers open at 0:0 and 23:59.
        assertEquals("23:59", hours(to));
        from.setCurrentHour(7);
        from.setCurrentMinute(5);
        to.setCurrentHour(18);
        to.setCurrentMinute(30);
        screen.findViewById(R.id.btn_ok).performClick();
        waitFor(screen::isFinishing);
        JSONObject zone = saved("safe_zone_1");
        // Saved as zero-padded HH:mm-HH:mm, with the radius kept from the extras.
        assertEquals("07:05-18:30", zone.getString("time"));
        assertEquals(0.5, zone.getDouble("radius"), 1e-9);
        assertEquals("07:05-18:30", new JSONObject(BaseTabsActivity.info.getSafe_zone_1()).getString("time"));
    }

    @Test
    public void zoneWithoutSettingsStartsFromDefaults() throws Exception {
        // last fix away from zone 1: a new zone of 50 m around it; minus stops below 100 m
        watch(REX).getJSONArray("positions").getJSONObject(8).put("latitude", 42.71).put("longitude", 23.33);
        openPathTab();
        SaveZoneActivity zone = drawZone(R.id.rl_savezone2);
        assertEquals(42.71, circle(zone).getCenter().latitude, 1e-9);
        assertEquals(23.33, circle(zone).getCenter().longitude, 1e-9);
        assertEquals(50, circle(zone).getRadius(), 1e-6);
        hold(zone.findViewById(R.id.btn_minus), 500);
        assertEquals(50, circle(zone).getRadius(), 1e-6);

        // Only the key extra is given; zone 2's hours then open at 19:0 to 8:0, a range that
        // crosses midnight.
        PickHourActivity hours = Robolectric.buildActivity(PickHourActivity.class,
                new Intent().putExtra("key", "safe_zone_2")).setup().get();
        assertEquals("19:0", hours(hours.findViewById(R.id.tp_from)));
        assertEquals("8:0", hours(hours.findViewById(R.id.tp_to)));
    }
}
