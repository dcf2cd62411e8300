// Stand-in for Firebase's FirebaseMessagingService: real Firebase needs Google Play services and the push server.
// A plain Service; the push host calls onNewToken/onMessageReceived on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
