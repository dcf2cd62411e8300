// Stand-in for Firebase's FirebaseInstanceId: real Firebase needs Google Play services and the push server.
// The token is a random UUID made once per install and kept in the SharedPreferences file "firebase_iid".
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(activity -> {
            SharedPreferences prefs = activity.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).commit();
            }
            return new InstanceIdResult(token);
        });
    }
}
