/*
 * Shows one web page from the configured action URL in a WebView with the toolbar hidden. As soon
 * as a later page starts loading, it treats the action as done and moves on to
 * BuildingLessonActivity. onCreate builds the request headers and configures the WebView through
 * setUpWebView, then either loads the start page or restores the saved WebView state. The
 * isFirstPage flag is shared by load, which clears it, and onPageStarted, which sets it on the
 * first start and treats each later start as completion. Main-frame load errors blank the page and
 * offer a retry through load, or closing the screen.
 */
package com.vellevo.ggmobile.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.utils.DialogUtils;

import java.util.HashMap;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_simple_web_view)
public class ActionBeforeLessonWebViewActivity extends BaseChildActivity {
    @InjectView(R.id.simple_web_view)
    protected WebView webView;

    @InjectView(R.id.toolbar_layout)
    protected RelativeLayout toolbar;

    @Inject
    protected VellevoSettings settings;

    @Inject
    protected VellevoConfig config;
    /**
     * Starting page taken from config; load reloads it, and isSameOrigin compares every navigation
     * target against it.
     */
    private String url;


    /**
     * For accessing, over HTTP, private content.
     */
    private HashMap<String, String> extraHeaders;

    /**
     * Set by the first onPageStarted after each load of the starting url; every later page start,
     * but for the about:blank loaded on error, is taken as the action being done.
     */
    Boolean isFirstPage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These headers go only with the start page and with same-origin navigations. The app key
        // is read from the stored login, so a login must already be stored in settings.
        extraHeaders = new HashMap<>();
        extraHeaders.put("X-A9-CONTENT-ONLY", "1");
        extraHeaders.put("A9_APP_KEY", settings.getLogin().getAppKey());

        toolbar.setVisibility(View.GONE);
        // get the content
        url = this.config.getActionFirstLesson();

        setUpWebView();

        // After recreation the WebView restores its own history instead. isFirstPage starts false
        // again, so the restored page's start only sets the flag.
        if (savedInstanceState == null) {
            load();
        } else {
            this.webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onBackPressed() {
        // Back only steps back in the WebView history; it does not leave this activity.
        this.webView.goBack();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        CookieManager cookieManager = CookieManager.getInstance();
        // The third-party cookie setting and flush exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this.webView, true);
            cookieManager.flush();
        }
        cookieManager.setAcceptCookie(true);

        WebSettings ws = this.webView.getSettings();
        ws.setSaveFormData(false);
        ws.setDefaultTextEncodingName("utf-8");
        ws.setJavaScriptEnabled(true);
        // With no cache, every load, including a retry, goes to the network.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setDomStorageEnabled(false);

        this.webView.setHorizontalScrollBarEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {

            // Older error callback; every error reported here blanks the page and shows the retry
            // dialog.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                ActionBeforeLessonWebViewActivity.this.webView.loadUrl("about:blank");
                showError();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Only the page itself failing counts, not one of its images or scripts.
                if (req.isForMainFrame()) {
                    ActionBeforeLessonWebViewActivity.this.webView.loadUrl("about:blank");
                    showError();
                }
            }

            // OverrideURLLoading to specify new headers
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true stops the WebView's own load, so the explicit loadUrl is the only
                // one. It still fires onPageStarted, which ends this screen.
                if (isSameOrigin(url)) {
                    view.loadUrl(url, extraHeaders);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // The first start is the initial page; the about:blank loaded on error is no action.
                if (!isFirstPage) {
                    isFirstPage = true;
                } else if (!url.equals("about:blank")) {
                    // Example: the start page sets the flag, and the user then taps a same-origin
                    // link. shouldOverrideUrlLoading loads it with headers, and its start arrives
                    // here with the flag true and a URL other than about:blank. The view is
                    // hidden, BuildingLessonActivity is opened and this activity finishes.
                    ActionBeforeLessonWebViewActivity.this.webView.setVisibility(View.GONE);
                    Intent buildingLessonIntent = new Intent(getApplicationContext(), BuildingLessonActivity.class);
                    startActivity(buildingLessonIntent);
                    finish();
                }

                super.onPageStarted(view, url, favicon);
            }
        });
    }

    // loading the web content with headers every times; its start is the first page again
    private void load() {
        isFirstPage = false;
        this.webView.loadUrl(url, extraHeaders);
    }

    /**
     * Host and scheme are compared ignoring case, and port exactly. A target that spells out the
     * default port does not match an implicit one, because getPort gives -1 when no port is
     * written.
     */
    private boolean isSameOrigin(String target) {
        if (url == null || target == null) {
            return false;
        }
        Uri base = Uri.parse(url);
        Uri dest = Uri.parse(target);
        return base.getHost() != null && base.getHost().equalsIgnoreCase(dest.getHost())
                && base.getScheme() != null && base.getScheme().equalsIgnoreCase(dest.getScheme())
                && base.getPort() == dest.getPort();
    }

    /**
     * Retry goes through load, which clears isFirstPage so the reloaded start page is not taken as
     * the action; the second choice closes the screen.
     */
    private void showError() {
        DialogUtils.networkError(ActionBeforeLessonWebViewActivity.this,
                new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                })
        ;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle that onCreate hands to restoreState.
        this.webView.saveState(outState);
    }
}
