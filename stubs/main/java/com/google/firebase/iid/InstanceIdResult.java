// Stand-in for Firebase's InstanceIdResult: real Firebase needs Google Play services and the push server.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
