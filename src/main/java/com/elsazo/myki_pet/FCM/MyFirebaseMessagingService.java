/*
 * Turns Firebase Cloud Messaging data messages into a notification that opens MainActivity, and
 * fetches and registers the device's messaging token. onMessageReceived copies message,
 * description and zoneName out of the data map, adds a zone number to the description, and hands
 * both texts to sendNotification. sendNotification posts on the "fcm_default_channel" channel, the
 * same channel id that GCMIntentService.showNotification uses. requestToken fetches the token on a
 * new thread, saves it under the "fcm_token" preference, then passes it to
 * CommonUtilities.registerFCM. onNewToken leaves registration to Utils.registerInBackground.
 */
package com.elsazo.myki_pet.FCM;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.elsazo.myki_pet.CommonUtilities;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.activities.MainActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String VENDOR = "google";

    /**
     * The context is cast to Activity, so it must be an Activity. Otherwise the ClassCastException
     * is caught by the empty catch below, and no token is saved or registered.
     */
    public static void requestToken(Context context) {
        Thread t = new Thread(() -> {
            try {
                Utils.logData("Asking FIREBASE for a token");

                // The listener runs only when the token request succeeds. The token is saved to
                // preferences before registerFCM is called, so the preference holds the newest
                // token even if registration does not finish.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener((Activity) context, instanceIdResult -> {
                    Utils.logData("FIREBASE gave us a token");
                    String newToken = instanceIdResult.getToken();
                    Preferences.putString(context, "fcm_token", newToken);
                    CommonUtilities.registerFCM(context, newToken);
                });
            } catch (Exception e) {
            }
        });
        t.start();
    }

    @Override
    public void onNewToken(String s) {
        // The token s is not passed on. Registration is left to Utils.registerInBackground with
        // the application context.
        Utils.registerInBackground(getApplicationContext());
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utils.logData("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Utils.logData("Message data payload: " + remoteMessage.getData());

            // These defaults stay in place for any key the data map lacks. Map.get returns null
            // for a missing key, so description and message are reset to "" to keep the later
            // string operations from failing.
            String description = "", data_args = "", message = "", notificationType = "no=type", notificationId = "";
            Map<String, String> params = remoteMessage.getData();

            Context context = getApplicationContext();

            try {
                // notificationId can stay null. It is only logged here, because sendNotification
                // posts with a fixed id.
                notificationId = params.get("notification_id");

                notificationType = params.get("notifType");
                description = params.get("description");
                if (description == null) {
                    description = "";
                }
                data_args = params.get("data_args");
                message = params.get("message");

                if (message == null) {
                    message = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String zoneName = "";

            try {
                zoneName = params.get("zoneName");
                if (zoneName == null) {
                    zoneName = "";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            Utils.logData("notificationId: " + notificationId);

            Utils.logData("notifiactions 3");
            // The zone name adds a suffix to the description. For example, zoneName "safe_zone_2"
            // with description "Left zone" gives "Left zone 2". Any other zone name leaves the
            // description unchanged.
            if (zoneName.equals("safe_zone_1")) {
                description = description + " 1";
            } else if (zoneName.equals("safe_zone_2")) {
                description = description + " 2";
            }
            sendNotification(context, notificationId, message, description, true, false);
        }
    }

    /**
     * Every call posts with notification id 0, so each new notification replaces the one this
     * method showed before. If the NotificationManager is null, nothing is shown.
     */
    private void sendNotification(Context context, String notification_id, String message, String description, boolean autoCancel, boolean isOnGoing) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity in the task, so a tap
        // returns to that instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {
            String channelId = "fcm_default_channel";
            // From Android O, a notification needs a registered channel. Creating a channel whose
            // id already exists keeps the importance, light and vibration settings from its first
            // creation, so changing the values below does not alter an existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = "fcm_default_channel";
                CharSequence channelName = "General";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200, 100});

                // Register the notification channel.
                mNotificationManager.createNotificationChannel(notificationChannel);

                channelId = notificationChannel.getId();
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The content text turns an escaped quote into a plain quote; for example, He said
            // \"hi\" becomes He said "hi". From Android O, the channel's settings override the
            // sound and vibration set on the builder.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(getNotificationIcon())
                            .setAutoCancel(autoCancel)
                            .setOngoing(isOnGoing)
                            .setContentTitle(message)
                            .setContentIntent(pendingIntent)
                            .setContentText(description.replace("\\\"", "\""))
                            .setSound(defaultSoundUri)
                            .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                            .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(message).bigText(description.replace("\\\"", "\"")));

            // Controls notification id
            mNotificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        } else {
            Utils.logData("NotificationManager IS NULL!!!");
        }
    }

    private static int getNotificationIcon() {
        return R.drawable.logo_notif;
    }
}
