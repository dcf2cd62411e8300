/*
 * Hosts the settings screen. It applies the saved language to the context, initialises MyVolley,
 * and adds a FragmentBaseSettings into the settings container. Both exits, the back arrow and the
 * system back button, first start BaseTabsActivity when the static refreshOnBack flag is set. The
 * activity also serves as a list scroll listener that drops input focus when the user starts
 * dragging a list.
 */
package com.elsazo.myki_pet.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.fragments.FragmentBaseSettings;
import com.elsazo.myki_pet.items.LocaleHelper;
import com.elsazo.myki_pet.volley.MyVolley;

public class SettingsActivity extends FragmentActivity implements AbsListView.OnScrollListener {
    /**
     * Static, so every instance shares it and it keeps its value until other code changes it; both
     * exit paths read it.
     */
    public static boolean refreshOnBack = false;

    public TextView txtSettings;
    ImageView ivGpBack;

    @Override
    protected void attachBaseContext(Context newBase) {
        String language = Preferences.getString(newBase.getApplicationContext(), "language", "").toLowerCase();
        if (!language.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, language));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        MyVolley.init(this);

        txtSettings = findViewById(R.id.txtSettins);
        // Uses the platform android.app FragmentManager rather than the support manager a
        // FragmentActivity offers, so FragmentBaseSettings goes through the platform fragment API.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        FragmentBaseSettings fragmentBaseSettings = new FragmentBaseSettings();
        fragmentTransaction.add(R.id.settings_container, fragmentBaseSettings);
        fragmentTransaction.commit();

        ivGpBack = findViewById(R.id.iv_goBack_settings);
        // Mirrors onBackPressed: the tabs screen is started before finish, so it opens as this
        // screen closes.
        ivGpBack.setOnClickListener(view -> {
            if (refreshOnBack) {
                startActivity(new Intent(SettingsActivity.this, BaseTabsActivity.class));
            }
            finish();
        });



    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Focus is cleared only when a touch drag begins; fling and idle state changes leave it as
        // it is.
        if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onBackPressed() {
        if (refreshOnBack) {
            startActivity(new Intent(SettingsActivity.this, BaseTabsActivity.class));
        }
        super.onBackPressed();
    }
}
