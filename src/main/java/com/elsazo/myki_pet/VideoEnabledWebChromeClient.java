/*
 * Swaps the page layout for a full-screen view that WebView supplies and back again.
 * onShowCustomView adds the view to videoLayout so it fills it, then hides nonVideoLayout.
 * onHideCustomView undoes both steps and tells WebView, through the stored callback, that the view
 * is gone. videoView and videoCallback hold the current full-screen session between the two calls
 * and are cleared on hide.
 */
package com.elsazo.myki_pet;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video in videoLayout while nonVideoLayout is hidden, and restores
 * both when the video leaves full screen. loadingView is shown while the video loads.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private View videoView;
    private CustomViewCallback videoCallback;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoCallback = callback;
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // INVISIBLE keeps the page layout's space and state while the video covers the screen.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        // A hide with no prior show returns here, so a repeated hide is harmless.
        if (videoView == null) {
            return;
        }
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(videoView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        if (videoCallback != null) {
            videoCallback.onCustomViewHidden();
        }
        // Clearing both fields makes the next hide a no-op until another show.
        videoView = null;
        videoCallback = null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        loadingView.setVisibility(View.VISIBLE);
        return loadingView;
    }
}
