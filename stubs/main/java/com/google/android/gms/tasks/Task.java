// Stand-in for Play services' Task: the real tasks library comes with Google Play services (needed by Firebase).
// The result is made from the Activity given to addOnSuccessListener, and the listener runs on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Function;

public class Task<T> {

    private final Function<Activity, T> source;

    public Task(Function<Activity, T> source) {
        this.source = source;
    }

    public Task<T> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(source.apply(activity)));
        return this;
    }
}
