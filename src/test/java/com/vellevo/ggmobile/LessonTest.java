/*
 * Tests the lesson screen opened from the lesson tab. Its web view first loads a fixed index page
 * and then a lesson detail that the app fetches. The tests play the browser's part by calling the
 * web view client and the chrome client by hand. They cover posting the answers with a failed
 * first try and a retry, opening a story image in the gallery with fitting and pinch zoom, and
 * page alerts and confirms as dialogs. They also cover a retry after the detail fails and lesson
 * links that open the lesson, sign out for another email, or open no lesson when the type is
 * missing.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.vellevo.ggmobile.activity.GalleryActivity;
import com.vellevo.ggmobile.activity.LessonActivity;
import com.vellevo.ggmobile.activity.LessonResultActivity;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.activity.WelcomeActivity;
import com.vellevo.ggmobile.lesson.DetailOptions;
import com.vellevo.stub.ApiServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {

    private final ApiServer server = Harness.server();

    /** The lesson's page as the browser got it: the index page, then the detail loaded by the app. */
    private static ShadowWebView showDetail(LessonActivity lesson) {
        WebView webView = lesson.findViewById(R.id.lesson_web_view);
        ShadowWebView browser = shadowOf(webView);
        // The activity loads only the index URL itself. Robolectric's web view runs no page, so
        // onPageFinished is called here to make the app fetch the detail.
        assertEquals(LessonActivity.INDEX_URL, browser.getLastLoadedUrl());
        browser.getWebViewClient().onPageFinished(webView, LessonActivity.INDEX_URL);
        // The detail comes over the network and is written with loadDataWithBaseURL, so the wait
        // ends once that call has been made.
        Harness.idleUntil(() -> browser.getLastLoadDataWithBaseURL() != null);
        return browser;
    }

    /** A signed-in user with one lesson, who opens it from the lesson tab. */
    private LessonActivity openLesson(String email) {
        // One delivered lesson gives the lesson tab its open button.
        MainActivity main = Harness.home(email, 1);
        main.findViewById(R.id.lesson_btn).performClick();
        return (LessonActivity) Harness.next(main);
    }

    @Test
    public void sentAnswersGetTheServersResult() {
        LessonActivity lesson = openLesson("lesson.send@mail.example");
        ShadowWebView browser = showDetail(lesson);
        assertTrue(browser.getLastLoadDataWithBaseURL().data.contains("Translate \"bill\""));
        WebView webView = lesson.findViewById(R.id.lesson_web_view);
        // The page, from the server, reads no file of the device.
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());

        // The form is sent: the app reads the form's fields from the page, then posts them.
        browser.getWebViewClient().shouldInterceptRequest(webView, server.domain + "/cbin/posttorfmail.cgi?lesson=1");
        // Intercepting the form's URL makes the app run script in the page to read the form; the
        // test answers that script's callback itself.
        Harness.idleUntil(() -> browser.getLastEvaluatedJavascriptCallback() != null);
        // The callback gets a JSON string, quotes included, holding the form's fields as a query
        // string: three answers and the response format.
        browser.getLastEvaluatedJavascriptCallback().onReceiveValue("\"?lesson=1&q1=addition&q2=rue&q3=droite&POSTTORFMAIL_RESPONSE_FORMAT=json\"");
        // The first sending fails: the lesson shows again, and "try again" sends the answers again.
        MaterialDialog error = Harness.errorWhileFailing("/cbin/posttorfmail.cgi",
                () -> browser.getWebViewClient().shouldOverrideUrlLoading(webView, server.domain + "/cbin/posttorfmail.cgi"));
        // While the error dialog shows, the web view is fully opaque again, so the lesson stays
        // visible behind it.
        assertEquals(1f, webView.getAlpha(), 0f);
        // errorWhileFailing has already removed the failing path, so the retry's post succeeds and
        // leads to the result screen.
        error.getActionButton(DialogAction.POSITIVE).performClick();
        LessonResultActivity result = (LessonResultActivity) Harness.nextWhenStarted(lesson);
        // For 2 of 3 the message shows 66 %: 200 / 3 is 66.67, and the fraction is dropped rather
        // than rounded.
        assertTrue(((TextView) result.findViewById(R.id.lesson_result_message)).getText().toString()
                .startsWith("You answered 2 of 3 questions correctly (66 %)."));
        // The result screen takes its title from the lesson.
        assertEquals("Lesson 1: At the hotel", result.getSupportActionBar().getTitle());
    }

    @Test
    public void storyImageOpensTheGallery() {
        LessonActivity lesson = openLesson("lesson.gallery@mail.example");
        ShadowWebView browser = showDetail(lesson);
        // The detail wraps the story image in a link, so a tap on it reaches the client as a URL
        // load.
        String image = server.domain + "/img/story-1.png";
        assertTrue(browser.getLastLoadDataWithBaseURL().data.contains("<a href=\"" + image + "\"><img class=\"story-image\""));

        // Instead of loading the image in the web view, the client starts the gallery and passes
        // the URL as clickedUrl.
        browser.getWebViewClient().shouldOverrideUrlLoading(lesson.findViewById(R.id.lesson_web_view), image);
        GalleryActivity gallery = (GalleryActivity) Harness.next(lesson);
        assertEquals(image, gallery.getIntent().getStringExtra("clickedUrl"));
        assertEquals("Lesson 1: At the hotel", gallery.getSupportActionBar().getTitle());

        // The image shows whole, fitted and centred in its page, a large one as well as the served one.
        Harness.idleUntil(() -> gallery.findViewById(R.id.webViewGalery) != null
                && ((ImageView) gallery.findViewById(R.id.webViewGalery)).getDrawable() != null);
        ImageView page = gallery.findViewById(R.id.webViewGalery);
        // The image served by the server is checked first.
        assertFitted(page);
        // A wide bitmap, 2000 by 1000 pixels, replaces it, and the fit is checked again.
        page.setImageBitmap(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
        // Layout runs on the looper, so the page is measured only after idling.
        Harness.idleUntil(() -> page.getWidth() > 16);
        // The fitted scale is the base that the zoom is checked against.
        float fitted = assertFitted(page);

        // Two fingers spreading from 200 to 450 pixels apart zoom it 1.5 times from there.
        long time = SystemClock.uptimeMillis();
        // The first finger goes down alone, 100 pixels left of the centre.
        page.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_DOWN, 1, page, 200));
        // The pointer index is shifted into the action bits, so this ACTION_POINTER_DOWN puts down
        // the second pointer, with the fingers 200 pixels apart.
        page.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, page, 200));
        page.dispatchTouchEvent(fingers(time + 10, MotionEvent.ACTION_MOVE, 2, page, 300));
        page.dispatchTouchEvent(fingers(time + 20, MotionEvent.ACTION_MOVE, 2, page, 450));
        // The expected factor 1.5 is 450 / 300, the spread of the last move over that of the first
        // move.
        assertEquals(fitted * 1.5f, scale(page), 0.001f);
    }

    /** Asserts that the page's image lies within the page, touching two of its sides and centred; returns its scale. */
    private static float assertFitted(ImageView page) {
        RectF image = new RectF(0, 0, page.getDrawable().getIntrinsicWidth(), page.getDrawable().getIntrinsicHeight());
        page.getImageMatrix().mapRect(image);
        // Half a pixel of tolerance on each side absorbs float rounding in the matrix.
        assertTrue(image.left >= -0.5f && image.top >= -0.5f && image.right <= page.getWidth() + 0.5f && image.bottom <= page.getHeight() + 0.5f);
        // Touching two sides means the width or the height matches the page's to within a pixel:
        // the image is as large as it can be while still whole.
        assertTrue(Math.abs(image.width() - page.getWidth()) < 1 || Math.abs(image.height() - page.getHeight()) < 1);
        assertEquals(page.getWidth() / 2f, image.centerX(), 0.5f);
        assertEquals(page.getHeight() / 2f, image.centerY(), 0.5f);
        // The scale is read from the same matrix that placed the image.
        return scale(page);
    }

    /**
     * The horizontal scale of the image matrix; with no rotation it is the zoom factor.
     */
    private static float scale(ImageView page) {
        float[] values = new float[9];
        page.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** A touch event of one or two fingers, that many pixels apart across the view's centre. */
    private static MotionEvent fingers(long time, int action, int count, View view, float apart) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits half the distance left of the centre and finger 1 half to the right:
            // with 200 apart on a view 1000 pixels wide, x is 400 and 600.
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -apart : apart) / 2;
            coords[i].y = view.getHeight() / 2f;
        }
        // downTime and eventTime both take the given time, and the source is the touchscreen.
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void pageAlertsAndConfirmsShowAsDialogs() {
        LessonActivity lesson = openLesson("lesson.js@mail.example");
        WebView webView = lesson.findViewById(R.id.lesson_web_view);
        // Holds what the dialog returns to the page's confirm; it stays null until a button is
        // pressed.
        AtomicReference<Boolean> confirmed = new AtomicReference<>();
        // The chrome client is called as the page's confirm() would call it, and the JsResult's
        // receiver records whether it was confirmed.
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "Send your answers?", new JsResult(r -> confirmed.set(r.getResult())));
        assertEquals("Send your answers?", Harness.latestDialog().getContentView().getText().toString());
        // The positive button confirms, so the page gets true.
        Harness.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(confirmed.get());

        // An alert, with a result that records nothing.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "Answer every question.", new JsResult(r -> { }));
        assertEquals("Answer every question.", Harness.latestDialog().getContentView().getText().toString());
    }

    @Test
    public void detailErrorOffersRetry() {
        LessonActivity lesson = openLesson("lesson.retry@mail.example");
        WebView webView = lesson.findViewById(R.id.lesson_web_view);
        // The detail request fails while onPageFinished asks for it. The error dialog's positive
        // button then asks again once the path works.
        Harness.errorWhileFailing("/m/2/show-lesson/1/L.json", () -> shadowOf(webView).getWebViewClient().onPageFinished(webView, LessonActivity.INDEX_URL))
                .getActionButton(DialogAction.POSITIVE).performClick();
        // The retry has succeeded once the detail is written into the web view.
        Harness.idleUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
    }

    /**
     * A view intent with the email and the s and t parameters, sent to the main screen as a tapped
     * link would be.
     */
    private static Intent lessonLink(String email) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8742/m/2/lesson-link?e=" + email + "&s=1&t=L"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void lessonLinkOpensTheLessonOfTheSignedInUser() {
        Harness.signIn("lesson.link@mail.example");
        server.deliverLessons("lesson.link@mail.example", 1);
        // The link is handled in onCreate, so the main screen finishes there. It may start other
        // screens first, and the loop skips to the lesson's intent.
        MainActivity main = Harness.launch(MainActivity.class, lessonLink("lesson.link@mail.example"));
        assertTrue(main.isFinishing());
        Intent started;
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(LessonActivity.class.getName()));
        // The options travel as a parcelable extra; s=1 and t=L become the detail URL
        // /m/2/show-lesson/1/L.json.
        DetailOptions options = started.getParcelableExtra(DetailOptions.KEY_EXTRAS);
        assertEquals(DetailOptions.Type.LESSON, options.getType());
        assertEquals(server.domain + "/m/2/show-lesson/1/L.json", options.buildDetailUrl());

        // Launching the lesson with that same intent shows that it loads the detail of that URL.
        ShadowWebView browser = showDetail(Harness.launch(LessonActivity.class, started));
        assertTrue(browser.getLastLoadDataWithBaseURL().data.contains("<h1>Lesson 1</h1>"));
    }

    @Test
    public void lessonLinkForAnotherEmailSignsOut() {
        Harness.signIn("lesson.owner@mail.example");
        // The link's email differs from the stored login's, so the main screen signs out and opens
        // the welcome screen.
        MainActivity main = Harness.launch(MainActivity.class, lessonLink("someone.else@mail.example"));
        assertTrue(Harness.next(main) instanceof WelcomeActivity);
        assertNull(new VellevoSettings(main).getLogin());
    }

    @Test
    public void lessonLinkWithoutATypeOpensNoLesson() {
        Harness.signIn("lesson.notype@mail.example");
        // The same link without the t parameter.
        MainActivity main = Harness.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8742/m/2/lesson-link?e=lesson.notype@mail.example&s=1"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(main.isFinishing());
        // Reads every started intent until the queue is empty; none may be the lesson screen.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
            assertFalse(LessonActivity.class.getName().equals(started.getComponent().getClassName()));
    }
}
