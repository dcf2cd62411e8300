/*
 * Robolectric tests of SettingsActivity for watch REX. Before each test, openSettings starts a
 * fresh test server and signs in the demo user. It then loads REX's watch info from the server's
 * app-data into the static BaseTabsActivity.info, and only after that builds the settings screen;
 * tearDown stops the server. Most tests tap list rows by their label or press views in the latest
 * dialog, then check Preferences, Utils values, toasts, started activities and the state the
 * server recorded. Server changes arrive asynchronously, so those checks poll through waitUntil,
 * which also lets org.json's checked exceptions be thrown from the check.
 */
package com.elsazo.myki_pet.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.allterco.tcpp.TCAndPPActivity;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.TestSupport;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.activities.MainActivity;
import com.elsazo.myki_pet.activities.SettingsActivity;
import com.elsazo.myki_pet.items.ItemSettings;
import com.elsazo.myki_pet.volley.MyVolley;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.HashMap;

import static com.elsazo.myki_pet.TestSupport.watch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen for the demo account's watch Rex, its watch info loaded from the server's app-data. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The watch id used for every request and server lookup here; the watch-info dialog shows it
     * as the id.
     */
    static final String REX = "100000000000001";
    private SettingsActivity activity;
    /**
     * The settings list; its adapter is a HeaderViewListAdapter, so header and footer views share
     * positions with the ItemSettings rows.
     */
    private ListView lv;

    @Before
    public void setUp() throws Exception {
        activity = openSettings();
        lv = activity.findViewById(R.id.lv_settings);
    }

    /** Fresh server, the demo session on Rex, BaseTabsActivity.info from the server's app-data, the settings screen. */
    static SettingsActivity openSettings() throws Exception {
        TestSupport.startServer();
        TestSupport.signInDemo(REX);
        // Static, so it is cleared here to keep a value set by an earlier test from carrying over.
        SettingsActivity.refreshOnBack = false;
        // Cleared so the wait below passes only once this request's answer has been converted.
        BaseTabsActivity.info = null;
        // A bare activity gives MyVolley a context before the settings screen exists.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MyVolley.init(host);
        // On success the answer's data object becomes the watch info; on error the test fails.
        MyVolley.requestJSONObject(Utils.baseUrl + "watch/app-data?id=" + REX,
                r -> BaseTabsActivity.info = Utils.convertJsonToWatchInfo(r.optJSONObject("data")),
                e -> fail(String.valueOf(e)), new HashMap<>(), true, true);
        TestSupport.waitFor(() -> BaseTabsActivity.info != null);
        // Built only after info is set, so the screen starts with REX's watch info already in
        // place.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private String text(int res) {
        return activity.getString(res);
    }

    /**
     * Searches in order for the first ItemSettings row whose name equals the localized label,
     * skipping header and footer entries. The click passes a freshly built row view, with position
     * and id both i, and the test fails if no row matches.
     */
    private void tapRow(int label) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ItemSettings && ((ItemSettings) item).getName().equals(text(label))) {
                lv.performItemClick(adapter.getView(i, null, lv), i, i);
                return;
            }
        }
        fail("no row " + text(label));
    }

    /**
     * Footer links are told apart by their text: each position's view is built anew and searched
     * for a txt_select_language TextView carrying the label, and an AssertionError is thrown if
     * none has it.
     */
    private TextView footer(int label) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            TextView t = lv.getAdapter().getView(i, null, lv).findViewById(R.id.txt_select_language);
            if (t != null && t.getText().toString().equals(text(label))) return t;
        }
        throw new AssertionError("no footer " + text(label));
    }

    /**
     * Returns the newest dialog shown, so when one dialog opens another (code dialog, then
     * progress) this gives the later one.
     */
    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Polls until the latest toast has the text of the given string resource.
     */
    private void waitForToast(int res) {
        TestSupport.waitFor(() -> text(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Like a boolean supplier, but allowed to throw checked exceptions.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /** TestSupport.waitFor for checks that read the server state (org.json throws checked exceptions). */
    static void waitUntil(Check check) {
        // Any exception from the check is rethrown unchecked instead of being counted as false.
        TestSupport.waitFor(() -> {
            try {
                return check.ok();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private JSONObject settings() throws Exception {
        return watch(REX).getJSONObject("settings");
    }

    @Test
    public void languageChoiceIsStoredSentAndReopensSettings() throws Exception {
        // The language link is a footer view, and position 1 in the dialog's list is the language
        // stored as SQ.
        activity.findViewById(R.id.txt_select_language).performClick();
        ListView languages = dialog().findViewById(R.id.lv_dialog_languages_list);
        languages.performItemClick(null, 1, 1);
        dialog().findViewById(R.id.btn_save).performClick();

        // Saving stores SQ on the server and in Preferences, switches the locale to sq and
        // restarts settings: a new SettingsActivity starts while this one finishes.
        waitUntil(() -> "SQ".equals(settings().optString("lang")));
        assertEquals("SQ", Preferences.getString(activity, "language", ""));
        assertEquals("sq", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapTypeIconsStoreTheMapType() {
        activity.findViewById(R.id.iv_map_satelite).performClick();
        // Each default is the other value, so a missing key fails the check: the satellite icon
        // stores 2 and the normal icon stores 1.
        assertEquals(2, Preferences.getInt(activity, "map_type", 1));
        activity.findViewById(R.id.iv_map_normal).performClick();
        assertEquals(1, Preferences.getInt(activity, "map_type", 2));
    }

    @Test
    public void pushFlagsAreStoredAndRegisteredWithTheServer() throws Exception {
        tapRow(R.string.notifications);
        ToggleButton lowBattery = dialog().findViewById(R.id.tb_low_battery);
        // Low battery starts on for push. After it is switched off and saved, the nine-flag string
        // is stored locally and the toast already shows before any server answer.
        assertTrue(lowBattery.isChecked());
        lowBattery.performClick();
        dialog().findViewById(R.id.btn_save).performClick();

        assertEquals("000001101", Preferences.getString(activity, "notifications_settings", ""));
        assertEquals(text(R.string.request_send_text), ShadowToast.getTextOfLatestToast());
        // The server keeps push registrations per user (demo) and then per device key, and the
        // first key's notifications must match the local flags.
        waitUntil(() -> TestSupport.server.state().getJSONObject("push").has("demo"));
        JSONObject devices = TestSupport.server.state().getJSONObject("push").getJSONObject("demo");
        assertEquals("000001101", devices.getJSONObject(devices.keys().next()).getString("notifications"));
    }

    @Test
    public void mailFlagsNeedAnAddressAndAreSavedOnTheServer() throws Exception {
        // With an empty address the row only shows the no_email toast.
        Utils.setEmailAddress("");
        tapRow(R.string.mail_notifications);
        assertEquals(text(R.string.no_email), ShadowToast.getTextOfLatestToast());

        Utils.setEmailAddress("demo@example.com");
        tapRow(R.string.mail_notifications);
        ToggleButton lowBattery = dialog().findViewById(R.id.tb_low_battery);
        // Low battery starts off for mail; switching it and safe-zone-enter on gives the two 1s of
        // 010000100.
        assertFalse(lowBattery.isChecked());
        lowBattery.performClick();
        ((ToggleButton) dialog().findViewById(R.id.tb_safe_zone_enter)).performClick();
        dialog().findViewById(R.id.btn_save).performClick();

        waitUntil(() -> "010000100".equals(settings().optString("permission_mail_notif")));
        waitForToast(R.string.request_send_text);
    }

    @Test
    public void logOutAfterConfirmationForgetsPasswordAndOpensLogin() {
        // A password is stored first, and the default x below proves the key was kept with an
        // empty value rather than removed.
        Preferences.putString(activity, "Password", "demo1234");
        tapRow(R.string.log_out_text);
        dialog().findViewById(R.id.btn_ok).performClick();

        assertEquals("", Preferences.getString(activity, "Password", "x"));
        assertEquals("", Utils.getUserName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void watchInfoRenameReachesServerAndHeader() throws Exception {
        // The static nickname label that the rename updates, set to a fresh view so the test can
        // read it.
        BaseTabsActivity.txtNickname = new TextView(activity);
        tapRow(R.string.watch_info_text);
        assertEquals(REX, ((TextView) dialog().findViewById(R.id.et_watch_id)).getText().toString());
        EditText nickname = dialog().findViewById(R.id.et_nickname);
        assertEquals("Rex", nickname.getText().toString());
        nickname.setText("Bolt");
        dialog().findViewById(R.id.btn_save).performClick();

        TestSupport.waitFor(() -> "Bolt".equals(BaseTabsActivity.txtNickname.getText().toString()));
        assertEquals("Bolt", watch(REX).getString("nickname"));
        assertEquals("Bolt", Utils.getWatchNickname());
        assertEquals(text(R.string.request_send_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batterySaveRowToggleAndDialogSwitchTheMode() throws Exception {
        // The battery-save row is found by ItemSettings id 11, because its toggle lives inside
        // that row's view and is pressed there directly.
        int row = -1;
        for (int i = 0; i < lv.getAdapter().getCount() && row < 0; i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item instanceof ItemSettings && ((ItemSettings) item).getId() == 11) row = i;
        }
        ToggleButton toggle = lv.getAdapter().getView(row, null, lv).findViewById(R.id.tb_battery_save_mode);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        waitUntil(() -> watch(REX).getJSONObject("live").getInt("battery_save_mode") == 1);

        // Tapping the same mode row by its title opens the dialog, and reject turns the mode back
        // off.
        tapRow(R.string.low_battery_mode_title);
        assertEquals(text(R.string.low_battery_mode_title),
                ((TextView) dialog().findViewById(R.id.txt_dialog_title)).getText().toString());
        dialog().findViewById(R.id.btn_reject).performClick();
        waitUntil(() -> watch(REX).getJSONObject("live").getInt("battery_save_mode") == 0);
        waitForToast(R.string.request_send_text);
    }

    @Test
    public void intervalChoiceIsSentAndClosesTheDialog() throws Exception {
        // No row is tapped here: the fragment's private openDialogUpdateInterval is invoked by
        // reflection on the fragment in settings_container.
        Method open = FragmentBaseSettings.class.getDeclaredMethod("openDialogUpdateInterval");
        open.setAccessible(true);
        open.invoke(activity.getFragmentManager().findFragmentById(R.id.settings_container));
        Dialog intervals = dialog();
        ((ListView) intervals.findViewById(R.id.lv_dialog_intervals)).performItemClick(null, 2, 2);
        intervals.findViewById(R.id.btn_ok).performClick();
        assertFalse(intervals.isShowing());
        waitUntil(() -> watch(REX).getInt("interval") == 600);
    }

    @Test
    public void shutdownSendsPowerOff() throws Exception {
        tapRow(R.string.watch_shutdown_text);
        dialog().findViewById(R.id.btn_turn_off).performClick();
        // optString(0) gives an empty string while no command is recorded, so the wait keeps
        // polling instead of throwing.
        waitUntil(() -> TestSupport.commands(REX).optString(0).equals("watch/poweroff"));
        waitForToast(R.string.request_send_text);
    }

    @Test
    public void factoryResetNeedsTheCodeThenResetsAndReloads() throws Exception {
        tapRow(R.string.full_reset_text);
        Dialog codeDialog = dialog();
        EditText code = codeDialog.findViewById(R.id.et_sec_code);
        // A wrong code clears the field and keeps the dialog open.
        code.setText("1111");
        codeDialog.findViewById(R.id.btn_delete).performClick();
        assertEquals("", code.getText().toString());
        assertTrue(codeDialog.isShowing());

        // The accepted code closes this dialog and opens a progress dialog that stays open until
        // the reset finishes.
        code.setText("1234");
        codeDialog.findViewById(R.id.btn_delete).performClick();
        assertFalse(codeDialog.isShowing());
        Dialog progress = dialog();
        assertTrue(progress.isShowing());
        TestSupport.waitFor(() -> !progress.isShowing());
        // Exactly one command, watch/factory, is sent; the server's settings are emptied and the
        // reloaded info has an empty language.
        assertEquals("watch/factory", TestSupport.commands(REX).getString(0));
        assertEquals(1, TestSupport.commands(REX).length());
        assertEquals(0, settings().length());
        assertEquals("", BaseTabsActivity.info.getLang());
        assertEquals(text(R.string.request_send_text), ShadowToast.getTextOfLatestToast());
        // The last request is an app-data reload, so the reload comes after the reset.
        assertTrue(TestSupport.server.requests().get(TestSupport.server.requests().size() - 1)
                .startsWith("GET watch/app-data?id=" + REX));
    }

    @Test
    public void termsAndPrivacyOpenTheConsentScreenToRead() {
        // Both footer links open the consent screen for reading only: the text begins with the
        // title and there is no Agree button.
        int[] labels = {R.string.terms_conditions, R.string.privacy_policy};
        String[] titles = {"Terms and Conditions", "Privacy Policy"};
        for (int i = 0; i < 2; i++) {
            footer(labels[i]).performClick();
            Intent read = shadowOf(activity).getNextStartedActivity();
            // Built from the started intent, so the screen gets the mode the link chose.
            TCAndPPActivity screen = Robolectric.buildActivity(TCAndPPActivity.class, read).setup().get();
            TextView shown = screen.findViewById(TCAndPPActivity.ID_TEXT);
            assertTrue(shown.getText().toString().startsWith(titles[i]));
            assertNull(screen.findViewById(TCAndPPActivity.ID_AGREE));
        }
    }
}
