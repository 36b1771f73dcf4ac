/*
 * Shows one in-app web page picked by the menu item passed in the arguments under "item", and puts
 * its title on the host toolbar. onViewCreated resolves the URL and title, then each onResume sets
 * up the WebView and calls load. load either fetches two specific URLs as a string through the
 * request queue and renders the reply as HTML, or loads the URL straight into the WebView with
 * extra headers. Links opened from the page stay in the same WebView, and a fetch error offers
 * retry or leaving through the host's back handling.
 */
package com.vellevo.ggmobile.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.BaseActivity;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.json.ConfigJson;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.io.Serializable;
import java.util.HashMap;

import roboguice.inject.InjectView;

/**
 * The type argument String is the reply type that onRequestResponse receives from the string
 * request built in load.
 */
public class WebViewFragment extends GenericVolleyFragment<String> {

    // Resources --------------------------------------------------------------------------------------------------------------------------------

    @Inject
    private VellevoConfig config;
    @Inject
    protected VellevoSettings settings;

    @InjectView(R.id.simple_web_view)
    protected WebView webView;
    private String url;
    /**
     * Sent with every direct page load and with same-host links. They are rebuilt in
     * onViewCreated, which runs before onResume calls setUpWebView.
     */
    private HashMap<String, String> extraHeaders;
    /**
     * Becomes true once the user chooses to leave from the error dialog, so that errors arriving
     * afterwards open no second dialog.
     */
    private boolean isGoingBack = false;
    private Toolbar toolbar;
    /**
     * Read only for the THEME item, to tell its initial page start from later navigations.
     */
    Boolean isFirstPage = false;

    // Life cycle -------------------------------------------------------------------------------------------------------------------------

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_simple_web_view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // A retained instance keeps url and the other fields across configuration changes.
        // onViewCreated still runs for each new view, so the headers and toolbar are set again.
        setRetainInstance(true);

        extraHeaders = new HashMap<>();
        extraHeaders.put("X-A9-CONTENT-ONLY", "1");
        extraHeaders.put("A9_APP_KEY", settings.getLogin().getAppKey());

        toolbar = getActivity().findViewById(R.id.toolbar);
        Utils.refreshToolbar(toolbar);
        BaseActivity activity = getHostActivity();
        Utils.updateLocale(activity, config.getSupportedLangs());

        String title = "";
        // The item chooses both the title and the URL. When it is null or there is no host
        // activity, no title is set and url keeps whatever value it already had.
        MoreTabAction specs = ((MoreTabAction) getArguments().getSerializable("item"));

        if (specs != null && activity != null) {
            ConfigJson cfg = config.getConf();
            // Decides whether the toolbar shows the up arrow. Only PERFORMANCE turns it off, and
            // it also turns off the host's back stack.
            boolean showAsHome = true;

            switch (specs) {
                case PERFORMANCE:
                    title = getString(R.string.performance);
                    url = config.getPerformanceURL();
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).shouldUseBackStack = false;
                    showAsHome = false;
                    break;
                case THEME:
                    title = getString(R.string.theme);
                    url = config.getUpdateThemeUrl();
                    break;
                case USER_STORIES:
                    title = getString(R.string.user_stories_title);
                    url = cfg.getUrlStories();
                    break;
                case THE_SCIENCE:
                    title = getString(R.string.the_science_title);
                    url = config.getGlobalProperty("url_science");
                    break;
                case FAQ:
                    title = getString(R.string.faq);
                    url = cfg.getUrlHelp();
                    break;
                case ABOUT_US:
                    title = getString(R.string.about);
                    url = config.getGlobalProperty("url_about");
                    break;
                case TERMS_OF_USE:
                    title = getString(R.string.terms_of_use);
                    if (Utils.isMemorable())
                        url = "https://account.news.example/cgv";
                    else
                        url = config.getGlobalProperty("url_terms_of_use");
                    break;
                case PRIVACY_POLICY:
                    title = getString(R.string.private_policy);
                    if (Utils.isMemorable())
                        url = " https://www.news.example/confidentialite/";
                    else
                        url = config.getGlobalProperty("url_policies");
                    break;
                case INTERESTS:
                    title = getString(R.string.pedagogical_interests);
                    url = config.getPedagogicalInterests();
                    break;
                case LICENSE:
                    // LICENSE is the only case that takes its title and URL from the caller, under
                    // the argument keys "title" and "url".
                    title = getArguments().getString("title");
                    url = getArguments().getString("url");
                    break;
            }

            toolbar.setTitle(title);
            setHasOptionsMenu(false);

            final ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(showAsHome);
                ab.show();
            }
        }

        // The key listener only receives events while the root view has focus. Back walks the
        // WebView history first, one page per press (on the key's release), and leaves the
        // fragment only when there is no history left.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                        webView.goBack();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client and settings are reapplied and the page reloaded on every resume, not just on
        // the first; that reload is the first page start again.
        isFirstPage = false;
        setUpWebView();
    }

    // Internals --------------------------------------------------------------------------------------------------------------------------

    private void setUpWebView() {
        // This local variable hides the injected settings field for the rest of the method.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Progress starts on every page start and is stopped in onPageFinished, or for
                // fetched pages in onRequestResponse.
                getFragmentProgressListener().onStartProgress();
                Serializable item = getArguments().getSerializable("item");
                // A missing "item" gives a null action, so the THEME check below is skipped.
                MoreTabAction action = !When.isNull(item) ? (MoreTabAction) item : null;
                if (action != null && action == MoreTabAction.THEME) {
                    // For THEME, the first page start is the initial load and only sets the flag.
                    // Any later navigation inside the page leaves the fragment through the host's
                    // back handling. onResume clears the flag before its reload.
                    if (!isFirstPage) {
                        isFirstPage = true;
                    } else {
                        getHostActivity().onBackPressed();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                getFragmentProgressListener().onFinishProgress();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView does not navigate by itself. Loading the link
                // here keeps it in this view and sends the headers only to the page's own host.
                // With a page on a.example, a link to A.example/y gets the headers, while a link
                // to b.example does not.
                if (isSameHostAsPage(url)) {
                    view.loadUrl(url, extraHeaders);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("Error", "Received error while loading webview: " + errorCode + " - " + description);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.e("Error", "Received error while loading webview: " + error);
            }
        });

        load();
    }

    /**
     * Both strings are trimmed before parsing. The result is false if either string is null or the
     * page URL has no host. A target with no host also gives false, because equalsIgnoreCase(null)
     * returns false.
     */
    private boolean isSameHostAsPage(String target) {
        if (url == null || target == null) {
            return false;
        }
        String baseHost = Uri.parse(url.trim()).getHost();
        String targetHost = Uri.parse(target.trim()).getHost();
        return baseHost != null && baseHost.equalsIgnoreCase(targetHost);
    }

    protected void load() {
        // url is compared by value with the two configured URLs. It must be non-null here, since
        // equals is called on it.
        if (url.equals(config.getPerformanceURL()) || url.equals(config.getPedagogicalInterests())) {
            // Only these two URLs are fetched as text. They never go through webView.loadUrl with
            // extraHeaders.
            API.getRequestQueue().add(RequestBuilder.buildStringRequest(getRequestListener(), url));
        } else {
            // Every other URL, the LICENSE URL included, is loaded directly with the headers.
            webView.loadUrl(url, extraHeaders);
        }
    }

    @Override
    protected void onRequestResponse(String response) {
        getFragmentProgressListener().onFinishProgress();
        // The base URL is empty, so relative links in the fetched HTML don't resolve against the
        // URL it came from.
        webView.loadDataWithBaseURL("", response, "text/html; charset=UTF-8", "UTF-8", null);
    }

    @Override
    protected void onRequestError(VolleyError error) {
        if (!isGoingBack) {
            OnFragmentProgressListener listener = getFragmentProgressListener();
            if (When.notNull(listener)) {
                listener.onFinishProgress();
            }

            // The first Runnable retries by calling load again, which queues a new request for a
            // fetched URL. The second leaves the fragment.
            DialogUtils.networkError(getHostActivity(),
                    new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            if (When.notNull(getHostActivity())) {
                                // The flag is set before onBackPressed, so any error delivered
                                // while leaving or afterwards is ignored.
                                isGoingBack = true;
                                getHostActivity().onBackPressed();
                            }
                        }
                    });
        }
    }
}
