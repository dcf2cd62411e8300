// Stand-in for Play services' OnSuccessListener: the real tasks library comes with Google Play services (needed by Firebase).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
