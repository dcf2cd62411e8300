/*
 * Checks the shared helpers in Utils against a local test server: the password and age rules,
 * turning the server's watch data into a WatchInfo, mapping errors to toasts, and how a settings
 * change reaches the server. Each test starts the server and signs in the demo account for watch
 * REX. It then builds a bare Activity and initialises MyVolley from it, so requests sent through
 * Utils can run. tearDown stops the server, so server state does not carry over into the next
 * test. Results that arrive asynchronously are awaited with TestSupport.waitFor, either on a toast
 * text or on a holder being filled.
 */
package com.elsazo.myki_pet;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.elsazo.myki_pet.items.WatchInfo;
import com.elsazo.myki_pet.volley.MyVolley;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the settings and account screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Id of the demo account's watch; the same value is used in request paths and in server-state
     * lookups below.
     */
    private static final String REX = "100000000000001";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.signInDemo(REX);
        // MyVolley.init takes this activity, so the activity is built after sign-in and before any
        // test sends a request.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyVolley.init(activity);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * Returns as soon as the newest toast shows exactly this text, so a toast with the same text
     * that is still the latest from earlier in the test would satisfy it at once.
     */
    private void waitForToast(String text) {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void checkValidPassRejectsEmptyShortAndWhiteSpace() {
        // The rejected strings cover empty input, three characters, an inner space and a trailing
        // tab; "abcd" below shows that four plain characters pass.
        for (String bad : new String[]{"", "abc", "ab cd", "abcd\t"}) {
            assertFalse(bad, Utils.checkValidPass(bad));
        }
        assertTrue(Utils.checkValidPass("abcd"));
    }

    @Test
    public void getAgeCountsWholeYearsFromAOneBasedMonth() {
        // The month is passed one-based, so the zero-based Calendar.MONTH gets +1. Born exactly
        // three years ago gives "3 years". Moving the birthday one day later means the third
        // birthday has not come yet, giving "2 years". One year later still gives the singular "1
        // year".
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -3);
        assertEquals("3 years", Utils.getAge(activity, born.get(Calendar.YEAR), born.get(Calendar.MONTH) + 1,
                born.get(Calendar.DAY_OF_MONTH)));
        born.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals("2 years", Utils.getAge(activity, born.get(Calendar.YEAR), born.get(Calendar.MONTH) + 1,
                born.get(Calendar.DAY_OF_MONTH)));
        born.add(Calendar.YEAR, 1);
        assertEquals("1 year", Utils.getAge(activity, born.get(Calendar.YEAR), born.get(Calendar.MONTH) + 1,
                born.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void convertJsonToWatchInfoGivesEmptyValuesForNoData() {
        // Even for null input, the nested dnd mode and current position must exist, since the
        // getters below are called on them without checks.
        WatchInfo info = Utils.convertJsonToWatchInfo(null);
        for (String text : new String[]{info.getLang(), info.getNickname(), info.getMsisdn(), info.getMailNotifications(),
                info.getSafe_zone_1(), info.getLastDateInfo(), info.getDndMode().getDaysActive(),
                info.getDndMode().getTimeActive(), info.getCurrentPosition().getType()}) {
            assertEquals("", text);
        }
        // The four numeric defaults are checked through their sum, which is 0 when each of them
        // defaults to 0.
        assertEquals(0, info.getInterval() + info.getBatterySaveMode() + info.getDndMode().getStatus() + info.getOnline());
    }

    @Test
    public void convertJsonToWatchInfoReadsTheServersAppData() throws Exception {
        // The dnd setting is stored on the server as JSON text; the live flags switch dnd_active
        // and battery saving on.
        TestSupport.watch(REX).getJSONObject("settings").put("dnd", "{\"dow\":\"1010100\",\"time\":\"07:05-22:30\",\"status\":1}");
        TestSupport.watch(REX).getJSONObject("live").put("dnd_active", 1).put("battery_save_mode", 1);
        // A one-element array lets the response lambda hand the data object out to the test
        // thread.
        JSONObject[] data = new JSONObject[1];
        MyVolley.requestJSONObject(Utils.baseUrl + "watch/app-data?id=" + REX, r -> data[0] = r.optJSONObject("data"),
                e -> fail(String.valueOf(e)), new HashMap<>(), true, true);
        // Blocks until the response callback has stored the data object.
        TestSupport.waitFor(() -> data[0] != null);

        WatchInfo info = Utils.convertJsonToWatchInfo(data[0]);
        assertEquals("EN", info.getLang());
        // The date of birth comes back as day.month.year without zero padding.
        assertEquals("1.3.2020", info.getDateOfBirth());
        assertEquals(300, info.getInterval());
        assertEquals("Rex", info.getNickname());
        assertEquals(80, info.getWatchBarrety());
        assertEquals(1, info.getDndModeActive());
        assertEquals(42.6977, info.getCurrentPosition().getLatitude(), 1e-9);
        assertEquals("gps", info.getCurrentPosition().getType());
        // dnd arrives as JSON text from save-settings; an object in the same place reads the same.
        data[0].put("dnd", new JSONObject(data[0].getString("dnd")));
        // Both the first conversion and a second one, made after the text was swapped for an
        // object, must give the same dnd values.
        for (WatchInfo read : new WatchInfo[]{info, Utils.convertJsonToWatchInfo(data[0])}) {
            assertEquals("1010100", read.getDndMode().getDaysActive());
            assertEquals("07:05-22:30", read.getDndMode().getTimeActive());
            assertEquals(1, read.getDndMode().getStatus());
        }
    }

    @Test
    public void wrongPasswordGets401AndShowsTheMappedServerMessage() throws Exception {
        // With a wrong stored password, the next authenticated request fails with 401, and the
        // toast shows the string mapped for that server error.
        Utils.setUserPassword("wrong1");
        Utils.sendNewSettings(activity, "lang", "SQ");
        waitForToast(activity.getString(R.string.err_wrong_credentials));
        // The server still has EN, so the rejected change was not applied.
        assertEquals("EN", TestSupport.watch(REX).getJSONObject("settings").getString("lang"));
    }

    @Test
    public void errorsWithoutServerCodeShowFallbackOrUnknownError() {
        // A VolleyError with no network response carries no server code, so the last argument's
        // text is shown; an empty last argument falls back to unknown_error.
        Utils.getErrorResponse(activity, new VolleyError(), "test", new CustomToast(), "Fallback text");
        assertEquals("Fallback text", ShadowToast.getTextOfLatestToast());
        Utils.getErrorResponse(activity, new VolleyError(), "test", new CustomToast(), "");
        assertEquals(activity.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        // An unrecognised server code maps to the same unknown_error string.
        assertEquals(activity.getString(R.string.unknown_error),
                ServerErrorCommands.getServerResponseMessage(activity, "no_such_code"));
    }

    @Test
    public void jsonInAQueryReachesTheServerIntact() throws Exception {
        // The value holds quotes, braces and a space, which must be encoded in the query and
        // decoded again by the server.
        String value = "{\"a\":\"b c\"}";
        Utils.sendNewSettings(activity, "breed", value);
        waitForToast(activity.getString(R.string.request_send_text));
        // The server log keeps method plus decoded path and query, so the raw value appearing here
        // shows the encoding survived the round trip.
        assertTrue(TestSupport.server.requests().contains("GET watch/save-settings?id=" + REX + "&key=breed&val=" + value));
        assertEquals(value, TestSupport.watch(REX).getJSONObject("settings").getString("breed"));
    }
}
