/*
 * Exercises the sign-up screen, RegisterNewUser, against the local test server. The screen starts
 * a consent screen with request code 667 as soon as it is built. agree plays through that screen
 * and returns its result, and only after that does a sign-up tap go to the server. signUp fills
 * all six form fields and taps the button. The tests then check the toast, the server's accounts
 * and watches, the stored Preferences and which activity was started. The last test follows the
 * barcode path from the form to ScanBarcodeActivity and back, including the sound played on a
 * scan.
 */
package com.elsazo.myki_pet.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.allterco.tcpp.TCAndPPActivity;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Context for reading what the screen stored in Preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** The register screen asks for consent first (request 667); taps Agree on it. */
    private static RegisterNewUser openAndAgree() {
        RegisterNewUser reg = Robolectric.buildActivity(RegisterNewUser.class).setup().get();
        agree(shadowOf(reg));
        return reg;
    }

    private static void agree(ShadowActivity shadow) {
        // Consent must be the next activity started for result, so agree has to run before
        // anything else is popped from this shadow.
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(667, consent.requestCode);
        assertEquals(TCAndPPActivity.class.getName(), consent.intent.getComponent().getClassName());
        // The same intent is also in the plain started list; popping it leaves that list free for
        // the screen opened after sign-up.
        shadow.getNextStartedActivity();
        TCAndPPActivity screen = Robolectric.buildActivity(TCAndPPActivity.class, consent.intent).setup().get();
        screen.findViewById(TCAndPPActivity.ID_AGREE).performClick();
        // The consent screen's own result code is handed to RegisterNewUser's onActivityResult.
        shadow.receiveResult(consent.intent, shadowOf(screen).getResultCode(), null);
    }

    /** Fills the form (nickname "Bobby") and taps sign up. */
    private static void signUp(Activity reg, String name, String mail, String pass, String confirm, String watchId) {
        // texts and ids are paired by index, so both arrays must keep the same order and length.
        String[] texts = {name, mail, pass, confirm, watchId, "Bobby"};
        int[] ids = {R.id.et_profile_name, R.id.et_emial, R.id.et_password, R.id.et_confirm_password,
                R.id.et_watch_id, R.id.et_watch_nickname};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) reg.findViewById(ids[i])).setText(texts[i]);
        }
        reg.findViewById(R.id.btn_sign_up).performClick();
    }

    @Test
    public void goodInputCreatesAccountAndReturnsToLoginWithItStored() throws Exception {
        RegisterNewUser reg = openAndAgree();
        // The e-mail doubles as the user name; watch 100000000000003 has no owner on the server
        // yet.
        signUp(reg, "new@example.com", "new@example.com", "secret1", "secret1", "100000000000003");

        ShadowActivity shadow = shadowOf(reg);
        // Waits for the server's answer, after which the screen opens MainActivity and finishes.
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(reg.isFinishing());
        assertEquals(reg.getString(R.string.account_created), ShadowToast.getTextOfLatestToast());
        JSONObject account = TestSupport.server.state().getJSONObject("accounts").getJSONObject("new@example.com");
        assertEquals("secret1", account.getString("password"));
        assertEquals("new@example.com", TestSupport.watch("100000000000003").getString("owner"));
        assertEquals("Bobby", TestSupport.watch("100000000000003").getString("nickname"));
        // The new credentials are left in Preferences under the Username and Password keys that
        // the login screen reads.
        assertEquals("new@example.com", Preferences.getString(app, "Username", ""));
        assertEquals("secret1", Preferences.getString(app, "Password", ""));
    }

    @Test
    public void withoutConsentOrWithBadInputNothingIsSent() {
        RegisterNewUser reg = Robolectric.buildActivity(RegisterNewUser.class).setup().get();
        ShadowActivity shadow = shadowOf(reg);
        // The consent request is popped without an answer, so the screen still has no agreement.
        shadow.getNextStartedActivityForResult();
        shadow.getNextStartedActivity();
        signUp(reg, "new@example.com", "new@example.com", "secret1", "secret1", "100000000000003");
        // Without consent the tap sends nothing and the button stays enabled.
        assertTrue(reg.findViewById(R.id.btn_sign_up).isEnabled());
        agree(shadow);   // not agreed yet: the tap asks for consent again

        // Each row holds name, e-mail, confirmation e-mail, password, confirmation, watch id, then
        // the name of the expected toast string. The rows break one rule each: a short password,
        // an empty watch id, mismatched e-mails, mismatched passwords, and a name that is not an
        // e-mail address.
        String[][] cases = {
                {"new@example.com", "new@example.com", "ab", "ab", "100000000000003", "pass_wrong"},
                {"new@example.com", "new@example.com", "secret1", "secret1", "", "empty_fields"},
                {"new@example.com", "other@example.com", "secret1", "secret1", "100000000000003", "emails_not_matching"},
                {"new@example.com", "new@example.com", "secret1", "secret2", "100000000000003", "passwords_not_matching"},
                {"newuser", "newuser", "secret1", "secret1", "100000000000003", "email_not_valid"}};
        for (String[] c : cases) {
            signUp(reg, c[0], c[1], c[2], c[3], c[4]);
            // String ids are looked up by name, so the table can hold resource names instead of R
            // constants.
            int message = reg.getResources().getIdentifier(c[5], "string", reg.getPackageName());
            assertEquals(reg.getString(message), ShadowToast.getTextOfLatestToast());
            // registering disables the button until the server answers
            assertTrue(reg.findViewById(R.id.btn_sign_up).isEnabled());
        }
        assertNull(shadow.peekNextStartedActivity());
        // The server log is empty: neither the tap without consent nor any rejected form sent a
        // request.
        assertEquals(List.of(), TestSupport.server.requests());
    }

    @Test
    public void serverRefusalShowsMappedMessage() throws Exception {
        // Seeding an existing account makes the server refuse the sign-up with its user-exists
        // code, which is shown through the mapped string.
        TestSupport.server.state().getJSONObject("accounts").put("taken@example.com", new JSONObject().put("password", "x"));
        RegisterNewUser reg = openAndAgree();
        signUp(reg, "taken@example.com", "taken@example.com", "secret1", "secret1", "100000000000003");

        String expected = reg.getString(R.string.err_user_exists);
        TestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(reg.findViewById(R.id.btn_sign_up).isEnabled());
        assertNull(shadowOf(reg).peekNextStartedActivity());
        // The watch's owner is still empty, so the refused sign-up left the watch unassigned.
        assertEquals("", TestSupport.watch("100000000000003").getString("owner"));
    }

    @Test
    public void scannedWatchIdFillsFieldAndPlaysSound() {
        // Camera permission is granted up front so that tapping the barcode icon opens the
        // scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // MediaPlayer.create(context, R.raw.sound) under Robolectric plays what is registered for the resource's URI
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.elsazo.myki_pet/" + R.raw.sound),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer that is created, so the test can check that exactly one plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        RegisterNewUser reg = openAndAgree();
        reg.findViewById(R.id.iv_barcode).performClick();

        // The scanner is started for result with request code 200.
        ShadowActivity.IntentForResult scan = shadowOf(reg).getNextStartedActivityForResult();
        assertEquals(200, scan.requestCode);
        assertEquals(ScanBarcodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        ScanBarcodeActivity scanner = Robolectric.buildActivity(ScanBarcodeActivity.class, scan.intent).setup().get();
        // The scanner view is taken as the first child of the content root.
        ZBarScannerView camera = (ZBarScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        // A QR_CODE frame leaves the scanner open; the CODE128 frame below finishes it with the
        // scanned text in the security_code extra.
        camera.onFrame("ignored", BarcodeFormat.QRCODE);
        assertFalse(scanner.isFinishing());
        camera.onFrame("100000000000003", BarcodeFormat.CODE128);
        assertTrue(scanner.isFinishing());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("100000000000003", result.getStringExtra("security_code"));

        // Handing the result back and idling the looper lets the form fill the field and start the
        // sound.
        shadowOf(reg).receiveResult(scan.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100000000000003", ((TextView) reg.findViewById(R.id.et_watch_id)).getText().toString());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }
}
