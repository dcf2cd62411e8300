/*
 * Drives BaseTabsActivity under Robolectric against the local test server, signed in to the demo
 * account with Rex selected. Most tests open the screen through openTabs, act on its views or
 * dialogs, and check the outcome in views, toasts, stored preferences and the server's recorded
 * state and requests. Server state is edited before or during a test to set up each case, such as
 * a changed password or a cleared owner. MediaProvider is registered under the media store
 * authority so the picture test's content Uris resolve to files in the cache directory.
 */
package com.elsazo.myki_pet.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.TestSupport;
import com.elsazo.myki_pet.Utils;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabs screen, switching the watch, finding the watch and its event log, the pet picture. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Ids of the demo account's two watches; the switcher lists Rex at position 0 and Mia at
     * position 1.
     */
    private static final String REX = "100000000000001";
    private static final String MIA = "100000000000002";

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.signInDemo(REX);
        // Both fields are static and outlive a test; info must start null because openTabs waits
        // for it to become non-null, and a leftover value would end that wait too early.
        BaseTabsActivity.mSelectedWatch = 0;
        BaseTabsActivity.info = null;
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * Builds the activity through resume and blocks until the app-data reply has set info and the
     * pager exists, so it suits only a successful load; the refusal test builds the activity
     * itself and waits on a toast.
     */
    private static BaseTabsActivity openTabs() {
        BaseTabsActivity tabs = Robolectric.buildActivity(BaseTabsActivity.class).setup().get();
        TestSupport.waitFor(() -> BaseTabsActivity.info != null && tabs.viewPager != null);
        return tabs;
    }

    private static int icon(TabLayout layout, int position) {
        return shadowOf(layout.getTabAt(position).getIcon()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Each tab swaps between two icon resources: selecting tab 2 turns tab 0 from location_2 to
     * location2 and tab 2 from intercom2 to intercom_2, so the selected form carries the
     * underscore; the pager follows to page 2.
     */
    @Test
    public void appDataFillsNicknameAndTabsAndSelectedTabShowsItsIcon() {
        BaseTabsActivity tabs = openTabs();
        assertEquals("Rex", ((TextView) tabs.findViewById(R.id.txt_nickname)).getText().toString());
        assertEquals(View.GONE, tabs.findViewById(R.id.rl_loading).getVisibility());
        TabLayout layout = tabs.findViewById(R.id.tabs);
        assertEquals(4, layout.getTabCount());
        assertEquals(R.drawable.location_2, icon(layout, 0));
        assertEquals(R.drawable.footprints2, icon(layout, 1));
        assertEquals(R.drawable.intercom2, icon(layout, 2));
        assertEquals(R.drawable.health_rewards2, icon(layout, 3));

        layout.getTabAt(2).select();
        assertEquals(R.drawable.location2, icon(layout, 0));
        assertEquals(R.drawable.intercom_2, icon(layout, 2));
        assertEquals(2, tabs.viewPager.getCurrentItem());
    }

    @Test
    public void refusedAppDataShowsServerMessageAndKeepsLoading() throws Exception {
        // Changing the stored password makes the app-data request fail for the credentials
        // signInDemo saved; the screen shows the server's message as a toast, keeps the loading
        // overlay visible and adds no tabs.
        TestSupport.server.state().getJSONObject("accounts").getJSONObject("demo").put("password", "changed1");
        BaseTabsActivity tabs = Robolectric.buildActivity(BaseTabsActivity.class).setup().get();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.rl_loading).getVisibility());
        assertEquals(0, ((TabLayout) tabs.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void oneWatchHidesSwitcher() {
        // Removing entry 1 from the list getAllWatches returns, before opening, leaves a single
        // watch, and the switcher is then made INVISIBLE rather than GONE.
        Utils.getAllWatches().remove(1);
        BaseTabsActivity tabs = openTabs();
        assertEquals(View.INVISIBLE, tabs.findViewById(R.id.iv_all_watches).getVisibility());
    }

    @Test
    public void choosingAnotherWatchStoresItAndReloadsForIt() {
        BaseTabsActivity tabs = openTabs();
        tabs.findViewById(R.id.iv_all_watches).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_all_watches);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Rex", text(list.getAdapter().getView(0, null, list), R.id.txt_intervals));
        assertEquals("Mia", text(list.getAdapter().getView(1, null, list), R.id.txt_intervals));

        // Clicking row 1 stores Mia's id under demoSELECTED_WATCH, makes it the current watch id
        // and closes the dialog; the nickname changes only once the app-data reply for Mia
        // replaces info, hence the two waits.
        shadowOf(list).performItemClick(1);
        assertEquals(MIA, Preferences.getString(tabs, "demoSELECTED_WATCH", ""));
        assertEquals(MIA, Utils.getWatchId());
        assertTrue(!dialog.isShowing());
        TestSupport.waitForRequest("GET watch/app-data?id=" + MIA);
        TestSupport.waitFor(() -> "Mia".equals(BaseTabsActivity.info.getNickname()));
        assertEquals("Mia", ((TextView) tabs.findViewById(R.id.txt_nickname)).getText().toString());
    }

    @Test
    public void finderSendsFindAndConfirms() throws Exception {
        BaseTabsActivity tabs = openTabs();
        // The find button in the finder dialog sends watch/find, which the server records as the
        // first command queued for Rex, and the app confirms with a 'Request sent.' toast.
        tabs.findViewById(R.id.iv_find_watch).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_watch_finder).performClick();
        TestSupport.waitFor(() -> "Request sent.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("watch/find", TestSupport.commands(REX).getString(0));
    }

    @Test
    public void eventLogListsServerEventsWithIconTextAndDate() throws Exception {
        // One extra sos_alarm event is appended to Rex's events before the screen opens; with it
        // the list holds four rows.
        TestSupport.watch(REX).getJSONArray("events")
                .put(new JSONObject().put("event_name", "sos_alarm").put("timestamp", "0000 - 00 - 00 00:00:00"));
        BaseTabsActivity tabs = openTabs();
        tabs.findViewById(R.id.iv_log_alarms).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_event_log);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());

        // Row 0 is today's event: only the time is shown, with seconds, and a zone event uses the
        // drop_zone icon.
        View today = list.getAdapter().getView(0, null, list);
        assertEquals("Left Safe zone 1", text(today, R.id.txt_item_log));
        assertEquals("00:20:00", text(today, R.id.txt_item_date));
        Drawable zone = ((ImageView) today.findViewById(R.id.iv_item_event_log)).getDrawable();
        assertEquals(R.drawable.drop_zone, shadowOf(zone).getCreatedFromResId());

        View yesterday = list.getAdapter().getView(1, null, list);
        assertEquals("Low battery", text(yesterday, R.id.txt_item_log));
        // Rebuilds the expected text for yesterday at 18:10 in the default time zone and locale:
        // an earlier day's event shows day, abbreviated month and hours:minutes, unlike today's
        // time-only form.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        day.set(Calendar.HOUR_OF_DAY, 18);
        day.set(Calendar.MINUTE, 10);
        assertEquals(new SimpleDateFormat("dd MMM HH:mm").format(day.getTime()), text(yesterday, R.id.txt_item_date));
        Drawable battery = ((ImageView) yesterday.findViewById(R.id.iv_item_event_log)).getDrawable();
        assertEquals(R.drawable.no_battery, shadowOf(battery).getCreatedFromResId());

        // refused (the watch is no longer on the account): the server's message instead of a list
        TestSupport.watch(REX).put("owner", "");
        // The second tap reopens the dialog and requests the log again; the wait matches the exact
        // err_unknown_watch text so toasts shown earlier cannot satisfy it.
        tabs.findViewById(R.id.iv_log_alarms).performClick();
        TestSupport.waitFor(() -> tabs.getString(R.string.err_unknown_watch).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** The device's media store, which the host lacks: each row is a file, its path in the DATA column. */
    public static class MediaProvider extends ContentProvider {
        /**
         * A row's id is its index in this list: add appends and returns a Uri ending in that
         * index, and file() parses it back. Nothing is ever removed, so indexes stay valid for the
         * whole test.
         */
        private final List<File> files = new ArrayList<>();

        Uri add(File file) {
            files.add(file);
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1);
        }

        private File file(Uri uri) {
            return files.get((int) ContentUris.parseId(uri));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert, whatever its values, adds a path named after the next index without
            // creating the file; opening the Uri in mode "w" creates it, since parseMode maps "w"
            // to write-only with create and truncate.
            return add(new File(getContext().getCacheDir(), "media" + files.size() + ".jpg"));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One DATA column with the file's path in a single row; projection, selection and
            // order are ignored, so any query on a row's Uri yields its path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    /**
     * Counts the broadcasts with action "image" the application has sent so far; the count is
     * cumulative over the test, so the gallery picture expects 2.
     */
    private static long imageBroadcasts(BaseTabsActivity tabs) {
        return shadowOf(tabs.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "image".equals(i.getAction())).count();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void cameraAndGalleryPicturesAreSquaredCroppedShownStoredAndAnnounced() throws Exception {
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        BaseTabsActivity tabs = openTabs();
        // A 40×20 shot is cropped to the centred 20×20 square: x offset (40 − 20) / 2 = 10, y
        // offset 0, matching the recorded drawing checked below.
        Bitmap shot = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        tabs.onActivityResult(55, Activity.RESULT_OK, new Intent().putExtra("data", shot));

        ImageView picture = tabs.findViewById(R.id.iv_picture);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertEquals(View.INVISIBLE, tabs.findViewById(R.id.iv_camera).getVisibility());
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(20, shown.getHeight());
        // Legacy graphics record the drawing: the centred square drawn into a new bitmap (the round mask's canvas).
        String drawing = shadowOf(shown).getDescription();
        assertTrue(drawing, drawing.startsWith("Bitmap (20 x 20)\nBitmap (40 x 20)"));
        assertTrue(drawing, drawing.contains("at (10,0) with width 20 and height 20"));
        assertEquals(1, imageBroadcasts(tabs));
        // The stored picture path sits under the key Rex, the current watch's nickname, and must
        // name a non-empty file.
        String shotPath = Preferences.getString(tabs, "Rex", "");
        assertTrue(shotPath, new File(shotPath).length() > 0);

        // the gallery hands over a content Uri whose DATA column names the picked file; a copy of it is stored
        File picked = new File(tabs.getCacheDir(), "picked.png");
        // A 30×60 image, so the square keeps the full width: 30×30.
        ImageIO.write(new BufferedImage(30, 60, BufferedImage.TYPE_INT_ARGB), "png", picked);
        tabs.onActivityResult(56, Activity.RESULT_OK, new Intent().setData(media.add(picked)));

        shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(30, shown.getHeight());
        assertEquals(2, imageBroadcasts(tabs));
        String copyPath = Preferences.getString(tabs, "Rex", "");
        // Each picture gets its own stored file: the path differs from the camera file and from
        // the picked source, so the pick was copied rather than referenced.
        assertNotEquals(shotPath, copyPath);
        assertNotEquals(picked.getPath(), copyPath);
        assertTrue(copyPath, new File(copyPath).length() > 0);
    }
}
