/*
 * Displays one of two legal pages, chosen by the MoreTabAction value in the intent's "item" extra,
 * inside a WebView under a titled toolbar. onCreate resolves the title and URL, configures the
 * WebView through setUpWebView, and then either loads the URL or restores the saved WebView state.
 * Every load, including links followed inside the page, sends the same extra request header. A
 * main-page load error blanks the view and shows a dialog whose retry calls load again and whose
 * cancel closes the activity.
 */
package com.vellevo.ggmobile.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.Utils;

import java.util.HashMap;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_simple_web_view)
public class SimpleWebViewActivity extends BaseChildActivity
{
    @InjectView(R.id.simple_web_view)
    protected WebView webView;

	@Inject
    protected VellevoConfig config;

    @Inject
    protected VellevoSettings settings;

    protected Toolbar toolbar;

    private HashMap<String, String> extraHeaders;
    private String url;

	@Override
    @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
        overridePendingTransition(R.anim.exit, R.anim.exit);

        super.onCreate(savedInstanceState);

        // Built before any load so that both load() and the link override send this header.
        extraHeaders = new HashMap<String, String>();
        extraHeaders.put("X-A9-CONTENT-ONLY", "1");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle extras = this.getIntent().getExtras();
        // The extras bundle must exist; a missing "item" only leaves the title empty and url
        // unset.
        MoreTabAction item = (MoreTabAction) extras.getSerializable("item");
        String title = "";

        if (item != null) {
            switch (item) {
                case PRIVACY_POLICY:
                    title = getString(R.string.private_policy);
                    // The URL source depends on the app variant: one variant uses a fixed address,
                    // the others the global config property.
                    url = Utils.isMemorable() ? " https://www.partner-news.example/confidentialite/" : config.getGlobalProperty("url_policies");
                    break;
                case TERMS_OF_USE:
                    title = getString(R.string.terms_of_use);
                    url = Utils.isMemorable() ? "https://account.partner-news.example/cgv" : config.getGlobalProperty("url_terms_of_use");
                    break;
            }

            final ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(title);
            }
        }

        setUpWebView();

        // Hidden at first; load() shows it again and onPageFinished hides it.
        this.findViewById(R.id.progress).setVisibility(View.GONE);

		// A fresh start loads the page; after recreation the WebView's own saved page and history
		// are restored instead of reloading.
		if (savedInstanceState == null) {
            load();
        }
        else {
            webView.restoreState(savedInstanceState);
        }
	}

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Back walks the WebView's history first and leaves the screen only when there is nothing
        // left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else
        {
            super.onBackPressed();
            this.finish();
        }
    }

    @SuppressWarnings("deprecation")
    private void setUpWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // Cached content is used whenever present, even if stale, and the network only on a cache
        // miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            // Older error callback, called for page-level failures; blanking the view keeps an
            // error page from showing behind the dialog.
            public void onReceivedError(WebView webView, int code, String message, String url) {
                SimpleWebViewActivity.this.webView.loadUrl("about:blank");
                showError();
            }

            public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError re) {
                // Only the page itself failing counts, not one of its images or scripts.
                if (req.isForMainFrame()) {
                    SimpleWebViewActivity.this.webView.loadUrl("about:blank");
                    showError();
                }
            }

            // Loading manually and returning true keeps navigation in this WebView and adds the
            // extra header, which a default link load would not carry.
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url, extraHeaders);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                SimpleWebViewActivity.this.findViewById(R.id.progress).setVisibility(View.GONE);
            }
        });
    }

	private void load()
	{
        this.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        webView.loadUrl(url, extraHeaders);
    }

	private void showError()
	{
        DialogUtils.networkError(this,
            new Runnable()
            {
            	public void run()
            	{
                    load();
            	}
            },
            new Runnable()
            {
            	public void run()
            	{
                    SimpleWebViewActivity.this.finish();
            	}
            });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item is reported as handled; only the home arrow closes the screen.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }

        return true;
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }
}
