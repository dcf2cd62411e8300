/*
 * Robolectric tests that open the tab screen for watch REX against a local test server, started
 * fresh for each test, and then drive one page by touches, swipes, clicks and dialogs. They check
 * that the training areas send audio commands and open the video screen, and that a server answer
 * arriving after the page is gone shows no toast. They also check the hourly and monthly move
 * charts with their day navigation, and the breed, sex and age pickers. Results are read from the
 * views, from the commands, requests and settings the server recorded, and from the static
 * BaseTabsActivity.info. open, or the same two assignments made directly, must come first in each
 * test, because every view helper reads the tabs and root fields.
 */
package com.elsazo.myki_pet.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.elsazo.myki_pet.CircleView;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.TestSupport;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.activities.TrainingVideoActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.TextStyle;
import java.util.Locale;

import static com.elsazo.myki_pet.TestSupport.waitFor;
import static com.elsazo.myki_pet.TestSupport.waitForRequest;
import static com.elsazo.myki_pet.TestSupport.watch;
import static com.elsazo.myki_pet.fragments.MapTabsTest.REX;
import static com.elsazo.myki_pet.fragments.MapTabsTest.openTabs;
import static com.elsazo.myki_pet.fragments.MapTabsTest.page;
import static com.elsazo.myki_pet.fragments.MapTabsTest.res;
import static com.elsazo.myki_pet.fragments.MapTabsTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PawMovesTest {

    /**
     * The tab activity and the root view of the page under test, set by open (or directly in the
     * activity-tab test) and read by circle, bars and the assertions.
     */
    private BaseTabsActivity tabs;
    private View root;

    /**
     * Starts the test server and clears the static BaseTabsActivity.info, which would otherwise
     * keep watch info loaded by an earlier test in the same run.
     */
    @Before
    public void setUp() {
        TestSupport.startServer();
        BaseTabsActivity.info = null;
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * Opens the tabs for REX on the given page index and keeps that page fragment's view; root is
     * null if that page has no view yet.
     */
    private void open(int page) throws Exception {
        tabs = openTabs(REX, page);
        root = page(tabs, page).getView();
    }

    /**
     * Sends one event straight to the view with down time 0, the given event time and x, y fixed
     * at 100 and no meta state, so the view's own touch handling sees it without the parent taking
     * part.
     */
    private static void touch(View view, int action, float x, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 100, 0));
    }

    /**
     * Reads CircleView's private showText by reflection to get the text the circle shows; this
     * throws NoSuchFieldException if the field is renamed.
     */
    private String circle(int id) throws Exception {
        Field text = CircleView.class.getDeclaredField("showText");
        text.setAccessible(true);
        return (String) text.get(root.findViewById(id));
    }

    /**
     * Throws NullPointerException while the chart has no data, so the tests wait for getData() to
     * be non-null before calling this.
     */
    private BarDataSet bars() {
        return ((BarChart) root.findViewById(R.id.chart)).getData().getDataSet();
    }

    /**
     * Sends down, then a move at the midpoint, then up, 10 ms apart: swipe(v, 50, 400) sends x 50,
     * 225 and 400, a left-to-right swipe.
     */
    private void swipe(View view, float fromX, float toX) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, 0);
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10);
        touch(view, MotionEvent.ACTION_UP, toX, 20);
    }

    /**
     * Reads REX's stored settings from the test server; checked JSON exceptions are rethrown
     * unchecked so this can be called inside waitFor lambdas.
     */
    private static String setting(String key) {
        try {
            return watch(REX).getJSONObject("settings").getString(key);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The latest dialog must be a picker dialog: the breed and sex dialogs both use the np_gender
     * NumberPicker, and OK applies the value set here.
     */
    private static void pick(int value) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np_gender)).setValue(value);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void trainingAreasSendAudioCommandsAndOpenVideo() throws Exception {
        open(2);
        // Fires the page's global-layout listeners before any touch, so any setup that waits for
        // layout has already run.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        View background = root.findViewById(R.id.iv_background);
        int[] areas = {R.id.ib1, R.id.ib2, R.id.ib3, R.id.ib4};
        for (int i = 0; i < areas.length; i++) {
            // Cleared so the wait below matches this area's toast and not the previous area's.
            ShadowToast.reset();
            touch(root.findViewById(areas[i]), MotionEvent.ACTION_DOWN, 10, 0);
            waitFor(() -> "Request sent.".equals(ShadowToast.getTextOfLatestToast()));
            // Server commands accumulate in order, so area i sends the (i+1)th command: ib3 at
            // index 2 gives test/audio/3.
            assertEquals("test/audio/" + (i + 1), TestSupport.commands(REX).getString(i));
            // Releasing an area restores the plain training background.
            touch(root.findViewById(areas[i]), MotionEvent.ACTION_UP, 10, 0);
            assertEquals(R.drawable.training_btns_pet, res(background));
        }
        // The fifth area shows its own background on touch down and starts the video screen, with
        // no server request waited for.
        touch(root.findViewById(R.id.ib5), MotionEvent.ACTION_DOWN, 10, 0);
        assertEquals(R.drawable.training_btn6, res(background));
        Intent video = shadowOf(tabs).getNextStartedActivity();
        assertEquals(TrainingVideoActivity.class.getName(), video.getComponent().getClassName());

        // Built from the intent the tab screen started, so the screen reads the extras the tab
        // screen put in it.
        ActivityController<TrainingVideoActivity> player = Robolectric.buildActivity(TrainingVideoActivity.class, video);
        TrainingVideoActivity screen = player.setup().get();
        WebView web = screen.findViewById(R.id.webView);
        assertEquals("http://myki.example/training_video/?i=android_en", shadowOf(web).getLastLoadedUrl());
        // A pause and resume of the screen must reach its WebView as well.
        player.pause().resume();
        assertTrue(shadowOf(web).wasOnPauseCalled() && shadowOf(web).wasOnResumeCalled());
        screen.findViewById(R.id.txt_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void areaAnswerAfterLeavingIsDropped() throws Exception {
        open(2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        touch(root.findViewById(R.id.ib1), MotionEvent.ACTION_DOWN, 10, 0);
        // the screen goes away before the server answers; the answer then shows nothing
        tabs.getSupportFragmentManager().beginTransaction().remove(page(tabs, 2)).commitNow();
        // Waits until the server has the request, then 500 ms more, so its answer has time to
        // arrive and be handled before the check.
        waitForRequest("GET test/audio/1");
        long answered = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > answered);
        // Robolectric resets toasts between tests, so null means this test showed no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activityTabShowsDayChartsAndMonth() throws Exception {
        // previous and a right swipe before the day list has loaded stay on today
        tabs = openTabs(REX, 0);
        tabs.viewPager.setCurrentItem(3);
        root = page(tabs, 3).getView();
        root.findViewById(R.id.rl_previous_day).performClick();
        swipe(root.findViewById(R.id.ll_activity), 50, 400);
        // today: 150 moves in hour 0, a "normal" hour
        waitFor(() -> ((BarChart) root.findViewById(R.id.chart)).getData() != null);
        // The hourly view has one bar per hour of the day.
        assertEquals(24, bars().getEntryCount());
        assertEquals(150f, bars().getEntryForIndex(0).getY(), 0f);
        assertEquals(tabs.getColor(R.color.normal), bars().getColor(0));
        // All of today's moves fall in one normal hour, so the normal circle shows 100.
        assertEquals("100", circle(R.id.cvNormal));
        ListView days = root.findViewById(R.id.lv_days_moves);
        // The day list loads later than the chart; item 0 is today and each later item is one day
        // older.
        waitFor(() -> days.getAdapter().getCount() == 4);
        assertEquals(4, days.getCount());

        // previous: yesterday, 320 in hour 7 (high) and four hours of 450 or more (extreme)
        root.findViewById(R.id.rl_previous_day).performClick();
        assertEquals(days.getAdapter().getItem(1), text(root, R.id.txt_chosed_day));
        // The bars reload asynchronously for the chosen day, and yesterday's hour 8 holds 1200.
        waitFor(() -> bars().getEntryForIndex(8).getY() == 1200f);
        assertEquals(tabs.getColor(R.color.high), bars().getColor(7));
        assertEquals(tabs.getColor(R.color.extreme), bars().getColor(8));
        // One high hour and four extreme hours, five active hours in all, give 20 and 80.
        assertEquals("20", circle(R.id.cvHigh));
        assertEquals("80", circle(R.id.cvExtreme));

        View area = root.findViewById(R.id.ll_activity);
        // A left-to-right swipe moves one day older (item 1 to item 2) and the reverse swipe one
        // day newer. Two next-day clicks from item 1 end on item 0, so the second click does not
        // go past today.
        swipe(area, 50, 400);
        assertEquals(days.getAdapter().getItem(2), text(root, R.id.txt_chosed_day));
        waitFor(() -> bars().getEntryForIndex(9).getY() == 1500f);
        swipe(area, 400, 50);
        assertEquals(days.getAdapter().getItem(1), text(root, R.id.txt_chosed_day));
        root.findViewById(R.id.rl_next_day).performClick();
        root.findViewById(R.id.rl_next_day).performClick();
        assertEquals(days.getAdapter().getItem(0), text(root, R.id.txt_chosed_day));

        // Back to today, then a click on list position 3 selects the day three days back, whose
        // data is requested by its ISO date (LocalDate.toString gives yyyy-MM-dd).
        root.findViewById(R.id.rl_currnet_day).performClick();
        days.performItemClick(null, 3, 3);
        assertEquals(days.getAdapter().getItem(3), text(root, R.id.txt_chosed_day));
        waitForRequest("GET watch/history/steps?id=" + REX + "&day=" + LocalDate.now().minusDays(3));

        // Month view: the label becomes the month's full name in the default locale and there is
        // one bar per day, so on the 15th today's bar is at index 14. Today's 150 moves count as
        // low here although they were normal as an hourly value.
        root.findViewById(R.id.rl_month_graphic).performClick();
        LocalDate now = LocalDate.now();
        assertEquals(now.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()), text(root, R.id.txt_chosed_day));
        assertEquals(now.lengthOfMonth(), bars().getEntryCount());
        assertEquals(150f, bars().getEntryForIndex(now.getDayOfMonth() - 1).getY(), 0f);
        assertEquals(tabs.getColor(R.color.low), bars().getColor(now.getDayOfMonth() - 1));
    }

    @Test
    public void breedAgeAndSexPickersSaveTheChoice() throws Exception {
        open(3);
        // Whole years since the birth date REX has on the server, counted the same way the age
        // label is expected to count them.
        int years = Period.between(LocalDate.of(2020, 3, 1), LocalDate.now()).getYears();
        assertEquals(tabs.getString(R.string.basset_hound), text(root, R.id.txt_breed));
        assertEquals(tabs.getString(R.string.male), text(root, R.id.txt_gender));
        assertEquals(tabs.getResources().getQuantityString(R.plurals.age_years, years, years), text(root, R.id.txt_age));

        root.findViewById(R.id.rl_select_breed).performClick();
        pick(5);
        assertEquals(tabs.getString(R.string.beagle), text(root, R.id.txt_breed));
        waitFor(() -> "Request sent.".equals(ShadowToast.getTextOfLatestToast()));
        // Read once right after the toast, so the server must already have stored the value by
        // then; breed value 5 is kept as the string 5.
        assertEquals("5", setting("breed"));

        root.findViewById(R.id.rl_select_sex).performClick();
        // Value 0 shows female and is sent to the server as gender 0.
        pick(0);
        assertEquals(tabs.getString(R.string.female), text(root, R.id.txt_gender));
        waitFor(() -> "0".equals(setting("gender")));

        root.findViewById(R.id.rl_select_age).performClick();
        // The date dialog opens on the stored birth date; DatePicker months start at 0, so the 2
        // checked below is March.
        DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker dp = dates.getDatePicker();
        assertEquals("2020-2-1", dp.getYear() + "-" + dp.getMonth() + "-" + dp.getDayOfMonth());
        int year = LocalDate.now().getYear() - 2;
        // January 1 two years back: Period.between that day and any day of the current year gives
        // 2 full years, so the label reads 2 years whatever today is.
        dates.updateDate(year, 0, 1);
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(tabs.getResources().getQuantityString(R.plurals.age_years, 2, 2), text(root, R.id.txt_age));
        // Stored as day.month.year without zero padding, both on the server and in
        // BaseTabsActivity.info.
        waitFor(() -> ("1.1." + year).equals(setting("birth_date")));
        assertEquals("1.1." + year, BaseTabsActivity.info.getDateOfBirth());
    }
}
