package com.elsazo.myki_pet;

import android.app.Activity;
import android.widget.Toast;

/** Shows a message as a Toast; errors stay longer. */
public class CustomToast {

    public void showToast(Activity activity, String message, boolean isError) {
        Toast.makeText(activity, message, isError ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
