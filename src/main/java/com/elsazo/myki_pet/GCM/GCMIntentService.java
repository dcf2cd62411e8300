/*
 * Handles intents that carry notification extras, one at a time on the IntentService worker
 * thread, and plays two roles. If the action contains "notif_click", it opens MainActivity, adding
 * a "chat" type extra for chat taps. Otherwise it posts a notification: "event" types always get
 * one, and other types only when character 7 of the "notifications_settings" preference is '1'.
 * The posted notifications' PendingIntents point back at this same service with action
 * "notif_clicked", so a tap comes back in through the first role. showNotification is public and
 * static, and it shares the "fcm_default_channel" id with MyFirebaseMessagingService.
 */
package com.elsazo.myki_pet.GCM;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.activities.MainActivity;

public class GCMIntentService extends IntentService {

	public static final String SENDER_ID = "185939044653";

	private static final String LOG_TAG = "GCMIntentService";

	public GCMIntentService() {
		// The IntentService constructor uses this string as the name of its worker thread.
		super(SENDER_ID);
	}

		@Override
		protected void onHandleIntent(Intent intent) {

			String description = "", data_args = "", message = "", notificationType = "no=type", notificationId = "";

			// getExtras can return null. The first getString call then throws inside the try,
			// every field keeps its default, and the params check below skips all handling.
			Bundle params = intent.getExtras();
			// The click check calls contains on action, so an intent that has extras must also
			// carry an action.
			String action = intent.getAction();

			Context context = getApplicationContext();

			String zoneName = "";

		try {
			// getString without a default returns null for a missing key. showNotification's
			// parseInt then fails and the notification is not posted.
			notificationId = params.getString("notification_id");

			notificationType = params.getString("notifType", "custom");
			description = params.getString("description", "");
			data_args = params.getString("data_args", "");
			message = params.getString("message", "");
			zoneName = params.getString("zoneName", "");

		} catch (Exception e) {
			e.printStackTrace();
		}

		Utils.logData("extras= " + params + " description " + description
				+ " data_args" + data_args + " notificationType=" + notificationType);

		Utils.logData("notificationId: " + notificationId);

		Intent i = null;

		if (params != null) {

			// The "notif_clicked" action set in the generate methods contains "notif_click", so
			// taps on this class's notifications end up here.
			if (action.contains("notif_click")) {
				Utils.logData("notifiactions 1");

				i = new Intent();

				if (notificationType.equals("chat")) {
					Utils.logData("notifiactions 2");

					Utils.logData("Notification clicked - offer");
					i = new Intent(context, MainActivity.class);
					i.putExtra("type", "chat");
					// NEW_TASK is required to start an activity from a service context. SINGLE_TOP
					// reuses MainActivity if it is already on top.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				} else {
					Utils.logData("notifiactions clicked type " + notificationType);
					i = new Intent(context, MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}
				try {
					context.startActivity(i);
				} catch (Exception e) {
					Utils.logData("exception occured " + e.toString());
				}

			} else {
				Utils.logData("notifiactions 3");
				// Same suffix rule as the Firebase path: zoneName "safe_zone_1" turns "Left zone"
				// into "Left zone 1".
				if (zoneName.equals("safe_zone_1")) {
					description = description + " 1";
				} else if (zoneName.equals("safe_zone_2")) {
					description = description + " 2";
				}
				// "event" notifications ignore the user's notification settings.
				if (notificationType.equals("event")) {
					Utils.logData("notifiactions 4");
					generateNotification(context, message, description, notificationId);
				} else {
					Utils.logData("notifiactions 5");

					// The default of nine '1' characters turns every setting on. Only index 7, the
					// eighth character, controls chat: "111111101" has '0' there, so no chat
					// notification is shown. A stored string shorter than eight characters makes
					// charAt throw, which leaves chatIndex at '1'.
					String notifications = Preferences.getString(this,
							"notifications_settings", "111111111");

					Log.i(LOG_TAG, "notifications " + notifications);

					char chatIndex = '1';
					try {
						chatIndex = notifications.charAt(7);
					} catch (Exception e) {
					}
					Log.i(LOG_TAG, "status chat " + chatIndex);

					if (chatIndex == '1') {
						generateChatNotification(context, message, description, notificationId);
					}

					Utils.logData("new message in chat");
				}
			}
		}
	}

	/**
	 * Builds a tap intent back to this service, tagged "chat", so a tap opens MainActivity with
	 * the chat extra.
	 */
	private void generateChatNotification(Context context, String message,
										  String description, String notificationId) {
		new NotificationCompat.Builder(context);
		Intent i = new Intent(context, GCMIntentService.class);
		i.setFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setAction("notif_clicked");
		i.putExtra("notifType", "chat");
		i.putExtra("notification_id", notificationId);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The request code comes from the current time cast to int, so calls made at different
		// moments get separate PendingIntents. FLAG_CANCEL_CURRENT cancels any matching earlier
		// one and replaces its extras.
		showNotification(context, notificationId, message, description,
				PendingIntent.getService(context,
						(int) System.currentTimeMillis(), i,
						PendingIntent.FLAG_CANCEL_CURRENT), true, false);

	}

	/**
	 * Same as generateChatNotification, but tagged "custom", so a tap opens MainActivity without
	 * the type extra.
	 */
	private void generateNotification(Context context, String message,
									  String description, String notificationId) {

		new NotificationCompat.Builder(context);

		Intent i = new Intent(context, GCMIntentService.class);
		i.setFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setAction("notif_clicked");
		i.putExtra("notifType", "custom");
		i.putExtra("notification_id", notificationId);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		showNotification(
				context,
				notificationId,
				message,
				description,
				PendingIntent.getService(context,
						(int) System.currentTimeMillis(), i,
						PendingIntent.FLAG_CANCEL_CURRENT), true, false);
	}

	/**
	 * Posts under the id parsed from notificationId, so a later notification with the same id
	 * replaces the earlier one. For example, "42" posts as id 42; a null or non-numeric id is only
	 * logged and nothing is shown.
	 */
	public static void showNotification(Context mContext, String notificationId,
			String title, String description, PendingIntent pendingIntent,
			boolean autoCancel, boolean isOnGoing) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "fcm_default_channel")
				.setSmallIcon(getNotificationIcon()).setAutoCancel(autoCancel).setOngoing(isOnGoing).setContentTitle(title)
				.setContentText(description)
				.setVibrate(new long[] { 1000, 1000, 1000,                        1000, 1000 })
				.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(description));

		Uri myUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(myUri);

		mBuilder.setContentIntent(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification is shown only on an existing channel; the one MyFirebaseMessagingService uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// If MyFirebaseMessagingService created this channel first, that channel's lights and
			// vibration settings stay in effect.
			mNotificationManager.createNotificationChannel(new NotificationChannel("fcm_default_channel", "General", NotificationManager.IMPORTANCE_HIGH));
		}
		// mId allows you to update the notification later on.

		Utils.logData("notificationID = " + notificationId);

		try {
			mNotificationManager.notify(Integer.parseInt(notificationId), mBuilder.build());
		} catch (NumberFormatException e) {
			Utils.logData("NumberFormatException with notificationID: " + notificationId);
		}

	}

	private static int getNotificationIcon() {
		return R.drawable.logo_notif;
	}
}
