/*
 * Robolectric tests for push handling against a local server that setUp starts fresh and tearDown
 * stops. Each test runs with the demo account signed in and watch 100000000000001 selected.
 * Notifications are read through the shadow NotificationManager. The Firebase service is checked
 * for title, text with zone number, tap target and reuse of its single notification. The tabs
 * screen and onNewToken are checked for sending the token to the server. The GCM service is
 * checked for filtering by the notifications_settings string and for routing a tapped notification
 * to MainActivity.
 */
package com.elsazo.myki_pet.GCM;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.elsazo.myki_pet.FCM.MyFirebaseMessagingService;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.TestSupport;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.activities.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages become notifications, and the push token reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // The sign-in needs the server's state for watch nicknames, so it must follow startServer.
        TestSupport.signInDemo("100000000000001");
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        // Stopping also cancels queued requests, so a late reply cannot land in the next test.
        TestSupport.stopServer();
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null", so a failed assertion shows
        // that instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private static JSONObject registered() throws Exception {
        // The server keeps push registrations under "push", then the account name.
        return TestSupport.server.state().getJSONObject("push").getJSONObject("demo").getJSONObject("");
    }

    @Test
    public void firebaseMessagePostsNotificationWithZoneNumber() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The zoneName "safe_zone_2" makes the service append the zone number, giving "Left safe
        // zone 2".
        service.onMessageReceived(new RemoteMessage("sender", Map.of("message", "Rex",
                "description", "Left safe zone", "zoneName", "safe_zone_2")));
        // The Firebase path posts under id 0.
        Notification n = notifications.getNotification(0);
        assertEquals("Rex", text(n, Notification.EXTRA_TITLE));
        assertEquals("Left safe zone 2", text(n, Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // This second message has no zoneName, so the text stays bare. A size of 1 shows it
        // replaced the earlier notification under the same id.
        service.onMessageReceived(new RemoteMessage("sender", Map.of("message", "Rex", "description", "Low battery")));
        assertEquals(1, notifications.size());
        assertEquals("Low battery", text(notifications.getNotification(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void tabsScreenRegistersFirebaseTokenForTheAccount() throws Exception {
        Robolectric.buildActivity(BaseTabsActivity.class).setup();
        // The registration is sent over real HTTP, so the test idles the looper until the server
        // records it for "demo".
        TestSupport.waitFor(() -> TestSupport.server.state().optJSONObject("push").has("demo"));
        String token = Preferences.getString(app, "fcm_token", "");
        assertFalse(token.trim().isEmpty());
        assertEquals(token, registered().getString("token"));
        // The server must record the vendor as "google" alongside the token.
        assertEquals("google", registered().getString("vendor"));
        // The registration id is stored under the account name followed by "registration_id", here
        // "demoregistration_id".
        TestSupport.waitFor(() -> !Preferences.getString(app, "demoregistration_id", "").isEmpty());
        assertEquals(token, Preferences.getString(app, "demoregistration_id", ""));
    }

    @Test
    public void newTokenRegistersTheStoredToken() throws Exception {
        // The token is saved first, so the stored value and the onNewToken argument agree on
        // "tok-7".
        Preferences.putString(app, "fcm_token", "tok-7");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("tok-7");
        TestSupport.waitFor(() -> TestSupport.server.state().optJSONObject("push").has("demo"));
        assertEquals("tok-7", registered().getString("token"));
    }

    private static Intent message(String type, String id) {
        // A GCM receive intent whose notification_id extra becomes the notification's id, with
        // title, text and zone carried as extras.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notifType", type)
                .putExtra("notification_id", id).putExtra("message", "Rex")
                .putExtra("description", "Left safe zone").putExtra("zoneName", "safe_zone_1");
    }

    @Test
    public void eventMessagesAlwaysNotifyOthersOnlyWithChatFlag() {
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        // The two settings strings differ only in the eighth character. With it 0, chat is
        // suppressed while the event still posts.
        Preferences.putString(app, "notifications_settings", "111111101");
        service.onHandleIntent(message("event", "42"));
        service.onHandleIntent(message("chat", "43"));
        assertEquals("Left safe zone 1", text(notifications.getNotification(42), Notification.EXTRA_TEXT));
        assertEquals("Rex", text(notifications.getNotification(42), Notification.EXTRA_TITLE));
        // The posted notification must point at a channel that really exists.
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notifications.getNotification(42).getChannelId()));
        // No notification under id 43 means the chat message was dropped.
        assertNull(notifications.getNotification(43));

        Preferences.putString(app, "notifications_settings", "111111111");
        service.onHandleIntent(message("chat", "43"));
        assertEquals("Left safe zone 1", text(notifications.getNotification(43), Notification.EXTRA_TEXT));
    }

    @Test
    public void tappingNotificationOpensMainActivity() {
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        service.onHandleIntent(message("chat", "43"));
        Intent tap = shadowOf(notifications.getNotification(43).contentIntent).getSavedIntent();
        // Tapping sends a "notif_clicked" intent back to the same service instead of opening a
        // screen directly.
        assertEquals("notif_clicked", tap.getAction());

        service.onHandleIntent(tap);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("chat", opened.getStringExtra("type"));
        // A service is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
