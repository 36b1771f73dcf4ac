/*
 * Opens one module page in a WebView with JavaScript enabled, taking the toolbar title and the URL
 * from the intent extras under Module's keys. The first request carries two extra headers, one of
 * them the app key of the stored login, and the progress view is hidden once a page has finished
 * loading.
 */
package com.vellevo.ggmobile.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.inject.Inject;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.module.Module;

import java.util.HashMap;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Shows the page of one workbook module (ModuleListActivity hands over its title and URL).
 */
@ContentView(R.layout.activity_simple_web_view)
public class ModuleActivity extends BaseChildActivity {

    @InjectView(R.id.simple_web_view)
    protected WebView webView;

    @InjectView(R.id.toolbar)
    protected Toolbar toolbar;

    @Inject
    protected VellevoSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so the injected webView, toolbar and settings are set before they are used
        // below.
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(extras.getString(Module.MODULE_TITLE));
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Called after every finished page, including pages reached through links inside
                // the view; hiding the already hidden progress again changes nothing.
                findViewById(R.id.progress).setVisibility(View.GONE);
            }
        });

        // Module pages are private content, like the other pages of the account.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-A9-CONTENT-ONLY", "1");
        // The app key is read from the stored login when the screen opens, so a later login change
        // is not seen by this screen.
        headers.put("A9_APP_KEY", settings.getLogin().getAppKey());
        // Headers passed to loadUrl go only with this request, not with pages the WebView loads
        // afterwards.
        webView.loadUrl(extras.getString(Module.MODULE_URL), headers);
    }
}
