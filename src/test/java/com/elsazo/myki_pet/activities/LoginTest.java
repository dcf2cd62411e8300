/*
 * Drives the login screen, MainActivity, under Robolectric against the local test server. It
 * covers typed credentials, automatic sign-in from stored preferences, the server-version check,
 * the first-start language dialog and the forgotten-password dialog. A successful login passes
 * through a consent screen, started for result with code 666, before BaseTabsActivity opens.
 * agreeConsent completes that round trip by building the consent activity itself and feeding its
 * result back through the login screen's shadow. Started intents are popped from the shadow in
 * order, so the helpers must be called in the order the screen starts activities. The static
 * BaseTabsActivity.mSelectedWatch is reset before each test.
 */
package com.elsazo.myki_pet.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allterco.tcpp.TCAndPPActivity;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.TestSupport;
import com.elsazo.myki_pet.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Application context used to seed and read Preferences under the same keys the screens use.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startServer();
        // The field is static, so it is set back to the first watch before each test.
        BaseTabsActivity.mSelectedWatch = 0;
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Builds a fresh login screen each time, fills both fields and taps enter; it returns without
     * waiting for any server answer.
     */
    private static MainActivity logIn(String user, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.et_profile_name, user);
        type(main, R.id.et_password, password);
        main.findViewById(R.id.btn_enter_profile).performClick();
        return main;
    }

    /** Waits for the consent screen (request 666), taps Agree and hands its answer back. */
    private static void agreeConsent(ShadowActivity shadow) {
        TestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(666, consent.requestCode);
        // The same intent also sits in the plain started list; popping it keeps nextStarted from
        // returning the consent screen instead of the next one.
        shadow.getNextStartedActivity();
        TCAndPPActivity screen = Robolectric.buildActivity(TCAndPPActivity.class, consent.intent).setup().get();
        screen.findViewById(TCAndPPActivity.ID_AGREE).performClick();
        // Agree must finish the consent screen with RESULT_OK, and that code is handed to the
        // login screen's onActivityResult.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadow.receiveResult(consent.intent, shadowOf(screen).getResultCode(), null);
    }

    private static Intent nextStarted(ShadowActivity shadow) {
        // Polls because the next screen starts only after the server has answered.
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void goodCredentialsPassConsentAndOpenTabsForFirstWatch() {
        // The demo account has two watches; with no stored selection, the first watch's id becomes
        // current.
        MainActivity main = logIn("demo", "demo1234");
        agreeConsent(shadowOf(main));

        Intent tabs = nextStarted(shadowOf(main));
        assertEquals(BaseTabsActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals("100000000000001", Utils.getWatchId());
        assertNotNull(Utils.getAllWatches());
        assertEquals(2, Utils.getAllWatches().size());
    }

    @Test
    public void rejectedInputSendsNothingAndWrongCredentialsShowServerMessage() {
        // each case on a fresh screen: the button ignores taps within a second of the last one
        MainActivity main = logIn("ab", "demo1234");
        // A two-character user name is refused locally: the toast is shown and the name field is
        // cleared.
        assertEquals(main.getString(R.string.username_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) main.findViewById(R.id.et_profile_name)).getText().toString());

        main = logIn("demo", "de mo");
        assertEquals(main.getString(R.string.pass_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) main.findViewById(R.id.et_password)).getText().toString());
        // The progress dialog is not showing after a local rejection.
        assertFalse(MainActivity.pd.isShowing());

        main = logIn("demo", "wrongpass");
        String expected = main.getString(R.string.err_wrong_credentials);
        // Wrong credentials do reach the server; the test waits for the toast with the mapped
        // error text.
        TestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // only this tap reached the server: its login and Volley's one retry on 401
        assertEquals(List.of("POST user/login", "POST user/login"), TestSupport.server.requests());
        // No screen opens after a failed login.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void storedAccountWithToggleOnSignsInByItselfToRememberedWatch() {
        // A stored user and password, plus a remembered watch under the user name followed by
        // SELECTED_WATCH, make the screen sign in by itself when built; toggle is left unset here.
        Preferences.putString(app, "Username", "demo");
        Preferences.putString(app, "Password", "demo1234");
        Preferences.putString(app, "demoSELECTED_WATCH", "100000000000002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        agreeConsent(shadowOf(main));

        assertEquals(BaseTabsActivity.class.getName(), nextStarted(shadowOf(main)).getComponent().getClassName());
        // The remembered second watch wins: it becomes the current id, is saved under watchId, and
        // selection index 1 is set.
        assertEquals("100000000000002", Utils.getWatchId());
        assertEquals("100000000000002", Preferences.getString(app, "watchId", ""));
        assertEquals(1, BaseTabsActivity.mSelectedWatch);
    }

    @Test
    public void storedAccountWithToggleOffWaitsForTheUser() {
        Preferences.putString(app, "Username", "demo");
        Preferences.putString(app, "Password", "demo1234");
        Preferences.putBoolean(app, "toggle", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running all queued main-thread work gives any automatic sign-in its chance to start
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", ((TextView) main.findViewById(R.id.et_profile_name)).getText().toString());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void newerServerVersionOpensStorePageInsteadOfConsent() throws Exception {
        // A server version above the app's makes login open the store listing instead of the
        // consent screen.
        TestSupport.server.state().put("serverVersion", "1.1");
        MainActivity main = logIn("demo", "demo1234");

        Intent store = nextStarted(shadowOf(main));
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.elsazo.myki_pet", store.getDataString());
        // Nothing else, not even consent, is started after the store intent.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void firstStartAsksLanguageAndRecreatesScreenInIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // With no language stored, building the screen shows the welcome dialog at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.welcome),
                ((TextView) dialog.findViewById(R.id.txt_dialog_title)).getText().toString());

        ListView list = dialog.findViewById(R.id.lv_dialog_languages_list);
        // Row 1 is built through the adapter so its label can be checked and the same view passed
        // to performItemClick; the row labelled AL is stored as SQ and applied as locale sq.
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("AL", ((TextView) row.findViewById(R.id.txt_item_language)).getText().toString());
        list.performItemClick(row, 1, 1);
        dialog.findViewById(R.id.btn_save).performClick();
        // Saving recreates the activity, and idling the main looper lets the recreation finish, so
        // controller.get() then returns the new instance.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("SQ", Preferences.getString(app, "language", ""));
        assertNotSame(main, controller.get());
        assertEquals("sq", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Hyr", ((TextView) controller.get().findViewById(R.id.btn_enter_profile)).getText().toString());

        // started again before a language is stored, choosing EN brings the English texts back
        Preferences.putString(app, "language", "");
        // Clearing the stored language and recreating brings the dialog back.
        controller.recreate();
        dialog = ShadowDialog.getLatestDialog();
        list = dialog.findViewById(R.id.lv_dialog_languages_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("EN", Preferences.getString(app, "language", ""));
        assertEquals("Log in", ((TextView) controller.get().findViewById(R.id.btn_enter_profile)).getText().toString());
    }

    /**
     * Opens the forgotten-password dialog, sends a reset for the demo watch and user, waits for
     * the dialog to close and returns the toast left by the answer.
     */
    private static String requestReset(MainActivity main) {
        main.findViewById(R.id.btn_forgoten_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_tracker_id)).setText("100000000000001");
        ((EditText) dialog.findViewById(R.id.et_name)).setText("demo");
        dialog.findViewById(R.id.btn_password_send).performClick();
        TestSupport.waitFor(() -> !dialog.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void forgottenPasswordSendsResetThenAsksToWaitWhilePending() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first request is accepted, and the server records a pending reset under the user
        // name.
        assertEquals(main.getString(R.string.request_send_text), requestReset(main));
        assertTrue(TestSupport.server.state().getJSONObject("resets").has("demo"));

        String wait = requestReset(main);
        // A second request while one is pending is refused with a wait message; a pattern is used
        // because the number of seconds varies.
        assertTrue(wait, wait.matches("You cant't change password now,wait \\d+ seconds and try again"));
        // Both taps reached the server, and no other request was made.
        assertEquals(List.of("POST reset/password", "POST reset/password"), TestSupport.server.requests());
    }
}
