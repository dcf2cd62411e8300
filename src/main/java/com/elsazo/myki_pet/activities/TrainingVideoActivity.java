/*
 * Plays a training video in a VideoEnabledWebView that loads a fixed web address with the saved
 * language appended. The chrome client receives the normal layout, the fullscreen video container
 * and a loading view, while the WebView client keeps all link loads inside this view. When a page
 * finishes, the WebView is resized to a 16:9 box based on the close button's width and made
 * visible. onPause and onResume pause and resume the WebView along with the activity, and tapping
 * the close text finishes it.
 */
package com.elsazo.myki_pet.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.VideoEnabledWebChromeClient;
import com.elsazo.myki_pet.VideoEnabledWebView;
import com.elsazo.myki_pet.items.LocaleHelper;

public class TrainingVideoActivity extends Activity {

    RelativeLayout vg;
    TextView txtClose;

    private VideoEnabledWebView webView;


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

        setContentView(R.layout.custom_dialog_train_video);
        txtClose = findViewById(R.id.txt_close);

        vg = findViewById(R.id.rl_main);

        webView = findViewById(R.id.webView);

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = findViewById(R.id.videoLayout);
        //noinspection all
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
        {
            // Progress updates are ignored
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        webView.setWebChromeClient(webChromeClient);

        webView.setWebViewClient(new InsideWebViewClient());


        // Here the language defaults to "en" when none is saved, whereas attachBaseContext treats
        // an empty value as the system locale; a saved "DE", for example, gives the query value
        // android_de.
        webView.loadUrl("http://myki.example/training_video/?i=android_"+ Preferences.getString(TrainingVideoActivity.this,"language","en").toLowerCase());

        txtClose.setOnClickListener(v -> finish());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Only logs the change; the configuration is then passed on unchanged.
        Log.i("TrainingVideoActivity", "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // WebView.onPause is found and called by reflection; any failure is caught and printed
            // so the activity's pause still completes.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView directly, the counterpart of the reflective pause.
        webView.onResume();
    }

    private class InsideWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loading the URL here and returning true keeps every navigation inside this WebView
            // instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);


            // Size the video to a 16:9 box as wide as the close button
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(txtClose.getWidth(), txtClose.getWidth()*9/16);
            // A close button 320 px wide, for example, gives a 320 by 180 px WebView, because
            // 320*9/16 uses integer division. The top margin is 30 dp converted to pixels for this
            // screen's density.
            params.topMargin = Utils.convertDpToPx(30,TrainingVideoActivity.this);
            webView.setLayoutParams(params);
            // The WebView is shown once the page has finished and its size has been set.
            webView.setVisibility(View.VISIBLE);
        }
    }

}
