/*
 * WebView that reports each scroll change to one optional listener; the chrome client also holds
 * it to run scripts in the page.
 */
package com.vellevo.ggmobile.view.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView whose videos can go full screen through VideoEnabledWebChromeClient, and which reports
 * its scrolling.
 */
public class VideoEnabledWebView extends WebView {

    public interface OnScrollChangedListener {
        void onScroll(int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener onScrollChangedCallback;

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedListener callback) {
        this.onScrollChangedCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // WebView's own handling runs first. The listener then gets the new (l, t) and old offsets
        // unchanged, and with no listener set nothing else happens.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallback != null)
            onScrollChangedCallback.onScroll(l, t, oldl, oldt);
    }
}
