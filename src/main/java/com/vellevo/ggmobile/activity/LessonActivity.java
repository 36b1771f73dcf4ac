/*
 * Shows a lesson or correction inside a WebView and turns the answer form into a network
 * submission. It first loads a bundled index page, and when that page finishes it requests the
 * lesson detail over the network. It then rewrites the detail HTML so story images become links,
 * records their URLs and downloads copies, and loads the result. When the page requests the form's
 * post URL, isSubmitted is set and JavaScript serializes the form into submitUrl; the next link
 * navigation sends that URL as a GET and opens the result screen. The wrapper, urlsArray,
 * isSubmitted and submitUrl are shared between the web view callbacks, the network listeners and
 * the saved-state methods.
 */
package com.vellevo.ggmobile.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.atinternet.tracker.ATInternet;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.api.json.MessageResponseJson;
import com.vellevo.ggmobile.lesson.DetailOptions;
import com.vellevo.ggmobile.lesson.DetailWrapper;
import com.vellevo.ggmobile.lesson.LessonSaveHelper;
import com.vellevo.ggmobile.lesson.LessonSaver;
import com.vellevo.ggmobile.module.Lesson;
import com.vellevo.ggmobile.module.LessonDetail;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;
import com.vellevo.ggmobile.view.webview.VideoEnabledWebChromeClient;
import com.vellevo.ggmobile.view.webview.VideoEnabledWebView;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Acts as the response and error listener for the lesson detail request, the click listener for
 * the close and indicator buttons, the loading-view provider for the chrome client and the scroll
 * listener of the web view.
 */
@ContentView(R.layout.activity_lesson)
public class LessonActivity extends BaseChildActivity implements Response.ErrorListener, Response.Listener<LessonDetail>, View.OnClickListener, VideoEnabledWebChromeClient.OnLoadingViewNullCallback, VideoEnabledWebView.OnScrollChangedListener {

    /**
     * Hosts the lesson page; onDestroy detaches and destroys it, so it must not be used after
     * that.
     */
    @InjectView(R.id.lesson_web_view)
    protected VideoEnabledWebView webView;

    @InjectView(R.id.action_close)
    private ImageButton closeButton;

    @InjectView(R.id.indicator)
    private Button indicator;

    /**
     * Holds fullscreen video; the fullscreen toggle callback makes it visible only while
     * fullscreen is on.
     */
    @InjectView(R.id.lesson_video_view)
    private FrameLayout videoView;

    /**
     * Shown when a page starts loading and while the detail request runs; hidden by navigation
     * setup, error handling and every dialog button. onBackPressed checks its visibility to decide
     * whether to stop loading.
     */
    @InjectView(R.id.lesson_loading_view)
    private FrameLayout loadingView;

    @InjectView(R.id.lesson_non_video_view)
    private RelativeLayout nonVideoView;

    @InjectView(R.id.lesson_web_view_container)
    private FrameLayout webViewContainerView;

    protected VideoEnabledWebChromeClient webChromeClient;

    /**
     * Optional intent extra; when it is non-null, images are saved under the directory for this
     * id, otherwise under the directory for the lesson object.
     */
    private String lessonId;

    /**
     * Set by the first scroll event; it stops the delayed indicator from appearing and keeps the
     * indicator fade from running twice.
     */
    private boolean userHasScrolled;

    /**
     * Filled asynchronously by the JavaScript callback in shouldInterceptRequest. It stays null
     * until that callback returns, and a navigation that arrives earlier sends nothing.
     */
    private String submitUrl;

    /**
     * Once it is true, shouldOverrideUrlLoading treats every navigation as a submission, so the
     * gallery and external-link branches are no longer reached.
     */
    private boolean isSubmitted;

    private DetailWrapper wrapper;

    private Lesson lesson;

    /**
     * onPageFinished compares against this URL case-insensitively, and a match starts the detail
     * request.
     */
    public static final String INDEX_URL = "file:///android_asset/www/index.html";

    @Inject
    private VellevoConfig config;

    @Inject
    private VellevoSettings settings;

    /**
     * Holds the src of each story image, appended by setUpGallery and carried across saved state.
     * A link click that matches an entry opens the gallery instead of navigating.
     */
    private ArrayList<String> urlsArray = new ArrayList<>();

    private Context context;

    /**
     * Request code that onRequestPermissionsResult matches to find the pending WebView camera
     * request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 12;
    /**
     * Typed as Object and cast back to PermissionRequest only behind a Lollipop version check.
     */
    private Object permissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Delete the cache if this is a test server
        if (config.isTestServer()) LessonSaver.clearHomeLesson(context);

        // Force portrait mode
        Utils.setPortrait(this, true);

        // Get wrapper
        wrapper = new DetailWrapper();

        // The launching intent must carry extras, and getExtras throws here if they are absent.
        // The options parcelable goes into the wrapper and the lesson is kept for analytics,
        // saving and the result screen.
        Bundle extras = this.getIntent().getExtras();
        wrapper.setOptions(extras.getParcelable("com.vellevo.ggmobile.lesson.OptWrapper"));
        lesson = extras.getParcelable("com.vellevo.ggmobile.module.LESSON");

        // May be null when the launcher passed no id; setUpGallery and submitResponse handle both
        // cases.
        lessonId = getIntent().getExtras().getString("lessonId");

        userHasScrolled = false;

        isSubmitted = false;

        // Passing the saved bundle lets setUpWebView skip loading the index page, because
        // onRestoreInstanceState restores the WebView history instead.
        setUpWebView(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* ATInternet Tag Management */
        if (Utils.isMemorable() && When.notNull(lesson)) {
            // The screen is named "lesson" for the LESSON type and "correction" for every other
            // type, with the lesson title as the second chapter.
            final DetailOptions.Type type = wrapper.getOptions().getType();
            ATInternet.getInstance().getDefaultTracker().Screens()
                    .add(type == DetailOptions.Type.LESSON ? "lesson" : "correction")
                    .setLevel2(92)
                    .setChapter1("lesson")
                    .setChapter2(lesson.getTitle())
                    .sendView();
        }

        // Registered on each resume and unregistered in onPause, so connection-restored reloads
        // only happen while the screen is in the foreground.
        registerNetworkConnectionBroadcastReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_close:
                // Calls the superclass directly and bypasses this class's onBackPressed, so the
                // close button leaves even during fullscreen video or loading.
                super.onBackPressed();
                break;
            case R.id.indicator:
                // Animates from the top (0) down by 500 dp converted to pixels, whatever the
                // current scroll; at density 2.0 the target is 1000 px, reached in 200 ms.
                ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollY", 0, Math.round(500 * context.getResources().getDisplayMetrics().density));
                animation.setDuration(200);
                animation.start();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Any exception from the WebView or the chrome client is swallowed, so the press falls
        // through to closing the screen.
        try {
            // Stop Any Loading that Might be Happening
            if (loadingView.getVisibility() == View.VISIBLE) {
                webView.stopLoading();
            }

            // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
            if (When.notNull(webChromeClient) && webChromeClient.onBackPressed()) {
                return;
            }

        } catch (Exception e) {
        }

        // Close the Lesson if None of the above are true
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the current lesson for later.
        outState.putParcelable("com.vellevo.ggmobile.module.LessonDetails", wrapper.getLessonDetail());
        outState.putParcelable("com.vellevo.ggmobile.lesson.OptWrapper", wrapper.getOptions());
        outState.putParcelable("com.vellevo.ggmobile.module.LESSON", lesson);
        outState.putStringArrayList("lessonURLs", urlsArray);
        webView.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore the webview and the lesson state.
        webView.restoreState(savedInstanceState);
        lesson = savedInstanceState.getParcelable("com.vellevo.ggmobile.module.LESSON");
        urlsArray = savedInstanceState.getStringArrayList("lessonURLs");

        // Replaces the wrapper that onCreate built from the intent with one holding the saved
        // detail and options.
        wrapper = new DetailWrapper();
        wrapper.setLessonDetail(savedInstanceState.getParcelable("com.vellevo.ggmobile.module.LessonDetails"));
        wrapper.setOptions(savedInstanceState.getParcelable("com.vellevo.ggmobile.lesson.OptWrapper"));

        super.onRestoreInstanceState(savedInstanceState);

        savedInstanceState.clear();
    }

    @Override
    protected void onDestroy() {
        webView.stopLoading();

        // The WebView is removed from its container before destroy.
        webViewContainerView.removeView(webView);
        webView.removeAllViews();
        webView.destroy();

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // webChromeClient is assigned during onCreate through setUpWebView, so it is set by the
        // time the activity pauses.
        webChromeClient.pauseAllMedia();

        if (networkConnectionBroadcastReceiver != null)
            unregisterReceiver(networkConnectionBroadcastReceiver);
        super.onPause();
    }

    @Override
    public View getLoadingView() {
        // Inflates a new view without a parent on each call; the chrome client uses it as the
        // loading view for video.
        return getLayoutInflater().inflate(R.layout.video_loading_view, null);
    }

    @Override
    public void onResponse(LessonDetail response) {
        // A null response is ignored and the loading view stays visible; showWebContent handles
        // its own failure dialog.
        if (When.notNull(response)) {
            if (!showWebContent(response))
                return;
        }
    }

    /**
     * Error Listener
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        // The retry action re-sends the detail request and the other action closes the screen. No
        // dialog is shown once the activity is finishing.
        loadingView.setVisibility(View.GONE);
        if (!isFinishing()) {
            DialogUtils.networkError(this, new Runnable() {

                @Override
                public void run() {
                    requestLessonDetails();

                }
            }, new Runnable() {

                @Override
                public void run() {
                    finish();

                }
            });
        }
    }

    // this broadcast filter will be registered only when the lesson is shown.
    public BroadcastReceiver networkConnectionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the custom connection-restored action triggers a reload of whatever page is
            // currently shown.
            String action = intent.getAction();
            if (action != null && action.equals("INTERNET_CONNECTION_RESTORED")) {
                // Reload webview if the internet connexion gets restored:
                webView.reload();
            }
        }
    };

    private void registerNetworkConnectionBroadcastReceiver() {
        IntentFilter filter = new IntentFilter("INTERNET_CONNECTION_RESTORED");
        Utils.registerAppReceiver(this, networkConnectionBroadcastReceiver, filter);
    }

    private void setUpWebView(Bundle savedInstanceState) {
        WebSettings settings = webView.getSettings();
        settings.setSaveFormData(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(this.settings.getUserAgent());

        // Lets lesson media start playing without a tap, on API 17 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Test servers always load from the network. Otherwise cached content is used before the
        // network, with app cache and DOM storage enabled.
        if (config.isTestServer()) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            settings.setAppCacheEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            settings.setDomStorageEnabled(true);
        }

        // Pages loaded from file URLs cannot read other file URLs or other origins.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(getWebChromeClient());

        // On a restore, the page comes from webView.restoreState in onRestoreInstanceState
        // instead.
        if (When.isNull(savedInstanceState)) {
            // Load the index page only when there is no saved state.
            webView.loadUrl(INDEX_URL);
        }

        webView.setOnScrollChangedCallback(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // Grants every resource the stored WebView request asked for, only when the first
                // camera result is a grant. Denied or empty results grant nothing.
                if (permissionRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (((PermissionRequest) permissionRequest).getResources() != null) {
                            ((PermissionRequest) permissionRequest).grant(((PermissionRequest) permissionRequest).getResources());
                        }
                    }
                }
            }
        }
    }

    private VideoEnabledWebChromeClient getWebChromeClient() {
        // Overrides JavaScript confirm and alert with material dialogs and returns true, so the
        // WebView waits for the dialog to resolve the JsResult.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoView, videoView, getLoadingView(), webView) {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                confirmSubmit(message, result);
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                showJsAlert(message, result);
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // On API 23 and above the request is stored, and the camera runtime permission is
                // asked for when missing. When the permission is already held, all requested
                // resources are granted at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissionRequest = request;
                    if (ContextCompat.checkSelfPermission(LessonActivity.this,
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(LessonActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    } else {
                        request.grant(request.getResources());
                    }
                }
            }

        };

        // Fullscreen shows the video view and hides the close button; leaving fullscreen reverses
        // this and clears web view focus.
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                                                   @Override
                                                   public void toggledFullscreen(boolean fullscreen) {
                                                       // Show the video view and hide the close button while in full screen
                                                       if (fullscreen) {
                                                           videoView.setVisibility(View.VISIBLE);
                                                           closeButton.setVisibility(View.GONE);
                                                       } else {
                                                           videoView.setVisibility(View.GONE);
                                                           webView.clearFocus();
                                                           closeButton.setVisibility(View.VISIBLE);
                                                       }
                                                   }
                                               }
        );
        webChromeClient.setOnLoadingViewNullCallback(this);
        return webChromeClient;
    }

    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        // A URL that contains the post URL marks the lesson as submitted. Because this callback
        // runs off the UI thread, the JavaScript is posted to the web view.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url.contains(wrapper.getOptions().getPostUrl())) {
                isSubmitted = true;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Serializes #lesson-form into a query string starting with "?",
                            // removes "&ONLYSENDBUTTON=YES", cuts everything from
                            // "&A9SIGNATURE_VERSION" to the end, and appends a JSON response
                            // format. For example,
                            // "a=1&ONLYSENDBUTTON=YES&A9SIGNATURE_VERSION=2&b=3" becomes
                            // "?a=1&POSTTORFMAIL_RESPONSE_FORMAT=json".
                            webView.evaluateJavascript("(function () { " +
                                    "let suffix = \"?\" + $('#lesson-form').serialize(); " +
                                    "suffix = suffix.replace(\"&ONLYSENDBUTTON=YES\", \"\"); " +
                                    "let startIndex = suffix.indexOf(\"&A9SIGNATURE_VERSION\"); " +
                                    "if(startIndex === -1) { " +
                                    "return suffix.concat(\"&POSTTORFMAIL_RESPONSE_FORMAT=json\"); " +
                                    "} " +
                                    "let endIndex = suffix.length; " +
                                    "let stringToDelete = suffix.slice(startIndex, endIndex); " +
                                    "suffix = suffix.replace(stringToDelete, \"\"); " +
                                    "return suffix.concat(\"&POSTTORFMAIL_RESPONSE_FORMAT=json\"); " +
                                    "})();", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String result) {
                                    if (When.notNull(result)) {
                                        DetailOptions options = wrapper.getOptions();
                                        // evaluateJavascript returns the string JSON-quoted, so
                                        // every double quote is stripped before host, post path
                                        // and query are joined.
                                        submitUrl = options.getHostUrl()
                                                + options.getPostUrl()
                                                + result.replace("\"", "");
                                    }
                                }
                            });
                        }
                    }
                });
            }
            // Returning the default response lets the intercepted request load normally.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never navigates by itself. Checks run in this
            // order: a pending submission first, then a known image URL for the gallery, then http
            // or https links opened externally. Any other scheme is ignored.
            if (isSubmitted) {
                if (submitUrl != null) submitResponse(submitUrl);
            } else if (urlsArray.contains(url)) {
                // Allow the image to be zoomed in on.
                Intent zoomIntent = new Intent(getApplicationContext(),
                        GalleryActivity.class);
                zoomIntent.putExtra("urlsArray", urlsArray);
                zoomIntent.putExtra("clickedUrl", url);
                zoomIntent.putExtra("lesson", lesson);
                startActivity(zoomIntent);
            } else if (url.startsWith("http")) {
                final Uri uri = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Any page other than the index, including the lesson loaded with the savedLesson.html
            // base, gets the close button, the indicator and the hidden loading view.
            if (!url.contains("index.html")) {
                setUpLessonNavigation();
            }

            if (INDEX_URL.equalsIgnoreCase(url)) {
                requestLessonDetails();
            }
        }
    };

    private void setUpLessonNavigation() {
        closeButton.setOnClickListener(this);
        indicator.setOnClickListener(this);

        closeButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        // Show the scroll indicator after 3 seconds unless the user has scrolled
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!userHasScrolled) {
                    indicator.setVisibility(View.VISIBLE);
                    indicator.setAlpha(1.f);
                }
            }
        }, 3000);
    }

    private void requestLessonDetails() {
        // Sends a GET to the detail URL built from the options, with this activity as both
        // listeners. The loading view stays up until the content loads or the error path hides it.
        RequestBuilder<LessonDetail> builder = new RequestBuilder<>(LessonDetail.class);
        builder.setUrl(wrapper.getOptions().buildDetailUrl());
        builder.setErrorListener(this);
        builder.setResponseListener(this);
        API.getRequestQueue().add(builder.buildGET());
        loadingView.setVisibility(View.VISIBLE);
    }

    private void confirmSubmit(String message, final JsResult result) {
        // Each dialog outcome resolves the JsResult exactly once and hides the loading view: OK
        // confirms, while Cancel and dismissing both cancel.
        new MaterialDialog.Builder(this).title(R.string.alert).content(message)
                .positiveText(android.R.string.ok).negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        result.confirm();
                        loadingView.setVisibility(View.GONE);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        result.cancel();
                        loadingView.setVisibility(View.GONE);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        result.cancel();
                        loadingView.setVisibility(View.GONE);
                    }
                })
                .stackingBehavior(StackingBehavior.ADAPTIVE)
                .show();
    }

    private void showJsAlert(String message, final JsResult result) {
        // Both acknowledging and dismissing the alert call cancel on the JsResult.
        new MaterialDialog.Builder(this).title(R.string.alert).content(message)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        result.cancel();
                        loadingView.setVisibility(View.GONE);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        result.cancel();
                        loadingView.setVisibility(View.GONE);
                    }
                })
                .stackingBehavior(StackingBehavior.ADAPTIVE)
                .show();
    }

    private boolean showWebContent(LessonDetail lessonDetails) {
        // The detail is stored before rendering, so saved state keeps it even if rendering fails.
        wrapper.setLessonDetail(lessonDetails);
        String html;
        try {
            html = setUpGallery(lessonDetails.getHtml());
            // The base URL sits under the bundled assets, so relative asset references resolve.
            // Because it is not the index page, onPageFinished sets up navigation instead of
            // requesting the details again.
            webView.loadDataWithBaseURL("file:///android_asset/www/savedLesson.html", html,
                    "text/html; charset=utf-8", "UTF-8", "");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

            // show simple error message
            if (!isFinishing()) {
                DialogUtils.confirm(this, getString(R.string.alert), getString(R.string.simple_notify_error),
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                finish();
                            }
                        });
            }

            // Returning false follows an error that was recorded, plus a dialog (unless finishing)
            // whose confirmation closes the screen.
            return false;
        }

        return true;
    }

    /**
     * For lesson &lt;img&gt; elements with the class story-image:
     * - downloads the image
     * - encloses it with html to be zoomable
     */
    private String setUpGallery(String html) {
        Document doc = Jsoup.parse(html);
        // Turning off pretty printing keeps the lesson's original whitespace when the document is
        // written back.
        doc.outputSettings().prettyPrint(false);

        Elements imgs = doc.select("img.story-image");
        for (Element img : imgs) {
            String imageUrl = img.attr("src");
            // The anchor's href is the image src, so a tap reaches shouldOverrideUrlLoading with a
            // URL that is in urlsArray. Re-processing the same HTML adds the URLs again.
            img.wrap("<a href=\"" + imageUrl + "\"></a>");
            urlsArray.add(imageUrl);
            //downloads the image in local filesystem
            if (lessonId == null) {
                LessonSaver.downloadBDImage(imageUrl, LessonSaveHelper.getLessonDirectory(context, lesson) + imageUrl.substring(imageUrl.lastIndexOf('/')));
            } else {
                LessonSaver.downloadBDImage(imageUrl, LessonSaveHelper.getLessonDirectory(context, lessonId) + imageUrl.substring(imageUrl.lastIndexOf('/')));
            }
        }
        return doc.toString();
    }

    @Override
    public void onScroll(int l, int t, int oldl, int oldt) {
        // Sets the flag right away, so the indicator fade starts only once even though hiding
        // happens when the 250 ms animation ends.
        if (!userHasScrolled) {
            indicator.animate()
                    .alpha(0.f)
                    .setDuration(250)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            indicator.setVisibility(View.GONE);
                        }
                    });
            userHasScrolled = true;
        }

        // The difference is positive when scrolling up and negative when scrolling down. For
        // example, oldt 300 and t 340 gives -40 and fades out the close button; oldt 340 and t 300
        // gives 40 and brings it back.
        int diff = (oldt - t);

        if (closeButton.getVisibility() == View.VISIBLE && diff < 0) {
            closeButton.animate()
                    .alpha(0.f)
                    .setDuration(250)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            closeButton.setVisibility(View.GONE);
                        }
                    });

        } else if (closeButton.getVisibility() == View.GONE && diff > 0) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.animate().alpha(1.f).setDuration(250);

        }

    }

    public void submitResponse(final String submitUrl) {

        // Hide the webview while the response is submitted
        LessonActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setAlpha(0.001f);
            }
        });
        RequestBuilder<MessageResponseJson> builder = new RequestBuilder<>(MessageResponseJson.class);
        builder.setUrl(submitUrl);
        builder.setVolleyListener(new VolleyListener<MessageResponseJson>() {

            @Override
            public void onResponse(MessageResponseJson response) {
                // The result screen gets the server message, the lesson, lessonId and the ordinal
                // of the options type under "submit-from". This screen then finishes.
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.vellevo.ggmobile.api.MESSAGE.RESPONSE", response);
                bundle.putParcelable("com.vellevo.ggmobile.module.LESSON", lesson);
                bundle.putString("lessonId", lessonId);
                bundle.putInt("submit-from", wrapper.getOptions().getType().ordinal());
                startActivity(LessonResultActivity.class, bundle);
                finish();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Show the lesson again; "try again" sends the same answers again
                webView.setAlpha(1.f);
                if (!isFinishing()) {
                    DialogUtils.networkError(LessonActivity.this, new Runnable() {

                        @Override
                        public void run() {
                            // Retrying resends the same URL; passing null as the second action
                            // gives no cancel behaviour.
                            submitResponse(submitUrl);
                        }
                    }, null);
                }
            }
        });
        API.getRequestQueue().add(builder.buildGET());
    }

    public DetailOptions.Type getType() {
        // Reads the current wrapper, so after a restore it reports the saved options rather than
        // the intent's.
        return wrapper.getOptions().getType();
    }

}
