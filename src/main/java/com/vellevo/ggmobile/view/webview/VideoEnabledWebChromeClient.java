/*
 * Takes a web page's full-screen video out of the page and puts it back. onShowCustomView keeps
 * the video view and the WebView's callback, hides the page's view and adds the video to the
 * container at full size. onHideCustomView reverses these steps and hands control back through
 * that callback. The kept video view is the only state between the two calls: it is non-null just
 * while a video is full screen, and onBackPressed checks it. An optional listener hears each
 * switch.
 */
package com.vellevo.ggmobile.view.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Chrome client that plays a web page's video full screen: the video leaves the page's view
 * (hidden meanwhile) for the given video container, and Back brings it back.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    public interface OnLoadingViewNullCallback {
        View getLoadingView();
    }

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    /**
     * May be null. getVideoLoadingProgressView then asks the callback, and without one falls back
     * to WebChromeClient's own default.
     */
    private final View loadingView;
    private final VideoEnabledWebView webView;

    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;
    private OnLoadingViewNullCallback onLoadingViewNullCallback;

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    public void setOnLoadingViewNullCallback(OnLoadingViewNullCallback callback) {
        this.onLoadingViewNullCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;
        // INVISIBLE rather than GONE keeps the page's view in the layout while the video covers
        // it.
        activityNonVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null)
            toggledFullscreenCallback.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        // With nothing full screen, returns before touching the views or the null callback, so
        // repeated calls do nothing.
        if (videoView == null)
            return;
        activityVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.removeView(videoView);
        activityNonVideoView.setVisibility(View.VISIBLE);
        videoViewCallback.onCustomViewHidden();
        // Cleared only after the callback has run, so onBackPressed returns false from here until
        // the next onShowCustomView.
        videoView = null;
        videoViewCallback = null;
        if (toggledFullscreenCallback != null)
            toggledFullscreenCallback.toggledFullscreen(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView != null)
            return loadingView;
        if (onLoadingViewNullCallback != null)
            return onLoadingViewNullCallback.getLoadingView();
        return super.getVideoLoadingProgressView();
    }

    /**
     * Leaves full screen; false when no video is full screen.
     */
    public boolean onBackPressed() {
        if (videoView == null)
            return false;
        onHideCustomView();
        return true;
    }

    public void pauseAllMedia() {
        // Runs asynchronously with a null result callback: every video and audio element of the
        // current document is paused, and the script's result is dropped.
        webView.evaluateJavascript("Array.prototype.forEach.call(document.querySelectorAll('video, audio'), function (m) { m.pause(); });", null);
    }
}
