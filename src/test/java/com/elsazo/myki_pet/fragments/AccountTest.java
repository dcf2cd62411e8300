/*
 * Checks the account screen of SettingsActivity against the test server: changing the password,
 * adding or removing a watch, and deleting the account. The add and remove flows call
 * System.exit(0), so setUp installs NoExit before opening the screen and those tests wait until it
 * has recorded a status. Results are read from the server's state for the demo account and its
 * watches, the recorded requests, toasts, stored preferences and the activity the screen starts
 * next.
 */
package com.elsazo.myki_pet.fragments;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.TestSupport;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.activities.MainActivity;
import com.elsazo.myki_pet.activities.SettingsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import static com.elsazo.myki_pet.TestSupport.watch;
import static com.elsazo.myki_pet.fragments.SettingsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screen, opened from the settings list's account row. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Turns the code's own System.exit(0) into a SecurityException, which the code catches, and records it. */
    static class NoExit extends SecurityManager {
        /**
         * Null until checkExit runs; volatile so a status set on another thread is seen by the
         * test thread polling it.
         */
        volatile Integer status;

        /**
         * Both checkPermission overloads allow everything, so this manager refuses nothing but
         * exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("System.exit(" + status + ") kept from ending the test JVM");
        }
    }

    private final NoExit exit = new NoExit();
    private SettingsActivity activity;

    @Before
    @SuppressWarnings("removal")
    public void setUp() throws Exception {
        // Installed before the screen opens so any later exit is caught; tearDown removes it
        // again.
        System.setSecurityManager(exit);
        activity = SettingsTest.openSettings();
        activity.findViewById(R.id.rl_account_settings).performClick();
        // Runs the main looper's pending work so the account screen opened by the click is ready
        // before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    @SuppressWarnings("removal")
    public void tearDown() {
        System.setSecurityManager(null);
        TestSupport.stopServer();
    }

    private JSONObject account() throws Exception {
        return TestSupport.server.state().getJSONObject("accounts").optJSONObject("demo");
    }

    private void assertToast(int res) {
        TestSupport.waitFor(() -> activity.getString(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void assertLoginOpened() {
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changePasswordRefusesABadOneAndSavesAGoodOne() throws Exception {
        EditText password = activity.findViewById(R.id.et_save_password);
        // The field starts with the signed-in password; "ab c" is refused at once, clearing the
        // field and toasting pass_wrong without any request, as the single user/edit POST counted
        // at the end confirms.
        assertEquals("demo1234", password.getText().toString());
        password.setText("ab c");
        activity.findViewById(R.id.iv_save_password_).performClick();
        assertEquals("", password.getText().toString());
        assertEquals(activity.getString(R.string.pass_wrong), ShadowToast.getTextOfLatestToast());

        password.setText("new5678");
        activity.findViewById(R.id.iv_save_password_).performClick();
        waitUntil(() -> "new5678".equals(account().getString("password")));
        assertToast(R.string.request_send_text);
        assertEquals("new5678", Utils.getUserPassword());
        assertEquals(1, TestSupport.server.requests().stream().filter(r -> r.startsWith("POST user/edit")).count());
    }

    @Test
    public void addWatchTakesTheFreeWatchAndRestarts() throws Exception {
        // Set to 1 so that the add flow resetting it to 0 can be seen.
        BaseTabsActivity.mSelectedWatch = 1;
        activity.findViewById(R.id.rl_add_watch).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_watch_id)).setText("100000000000003");
        ((EditText) dialog.findViewById(R.id.et_nickname)).setText("Bolt");
        // Saving a free watch id with a nickname gives that watch to demo on the server, toasts
        // success, resets the selection, starts MainActivity and exits with status 0.
        dialog.findViewById(R.id.btn_save).performClick();

        TestSupport.waitFor(() -> exit.status != null);
        assertEquals(0, (int) exit.status);
        assertEquals("demo", watch("100000000000003").getString("owner"));
        assertEquals("Bolt", watch("100000000000003").getString("nickname"));
        assertToast(R.string.watch_succsesfully_added);
        assertEquals(0, BaseTabsActivity.mSelectedWatch);
        assertLoginOpened();
    }

    @Test
    public void removeWatchFreesItAndRestarts() throws Exception {
        activity.findViewById(R.id.rl_remove_watch_from_account).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_watch_id)).setText("100000000000002");
        // Removal clears the owner of watch 100000000000002 on the server and also sends
        // push/unregister.
        dialog.findViewById(R.id.btn_remove).performClick();

        TestSupport.waitFor(() -> exit.status != null);
        assertEquals("", watch("100000000000002").getString("owner"));
        assertToast(R.string.watch_seccsesfully_removed);
        TestSupport.waitForRequest("POST push/unregister");
        assertLoginOpened();
    }

    @Test
    public void deleteAccountNeedsTheCodeThenDeletesAndLogsOut() throws Exception {
        // Seeds a stored password so deletion can be seen to set it to an empty string rather than
        // remove it, since a removed key would return the default "x".
        Preferences.putString(activity, "Password", "demo1234");
        activity.findViewById(R.id.rl_delete_account).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.et_sec_code);
        // A wrong code is refused locally: the field is emptied and no request is sent, as the
        // single GET user/delete counted later shows.
        code.setText("4321");
        dialog.findViewById(R.id.btn_delete).performClick();
        assertEquals("", code.getText().toString());

        code.setText("1234");
        dialog.findViewById(R.id.btn_delete).performClick();
        // An empty user name marks the logout; by then the account is gone from the server state.
        TestSupport.waitFor(() -> Utils.getUserName().isEmpty());
        assertEquals(null, account());
        assertEquals(1, TestSupport.server.requests().stream().filter(r -> r.startsWith("GET user/delete")).count());
        assertEquals("", Preferences.getString(activity, "Password", "x"));
        assertEquals(activity.getString(R.string.request_send_text), ShadowToast.getTextOfLatestToast());
        assertLoginOpened();
    }
}
