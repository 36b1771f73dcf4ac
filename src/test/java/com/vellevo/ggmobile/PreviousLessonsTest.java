/*
 * Tests the previous-lessons grid opened from the More tab: paged loading from the stub server, no
 * request while offline, a retry after a server error, and opening a lesson in LessonActivity. The
 * account has 16 lessons, and the grid leaves the home lesson out. That gives 15 lessons, shown
 * newest first as a first page of 10 and a second of 5, so Lesson 15 sits at position 0 and Lesson
 * 1 at position 14. Scrolling to position 9 is what asks for the next page, with an offset of 10.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.vellevo.ggmobile.activity.LessonActivity;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.ggmobile.module.Lesson;
import com.vellevo.stub.ApiServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class PreviousLessonsTest {

    /**
     * Stub API server from Harness; its request log shows which pages the grid asked for.
     */
    private final ApiServer server = Harness.server();

    @Test
    public void gridPagesThroughTheLessonsAndOpensOne() {
        // Sixteen delivered lessons, with the home lesson among them.
        MainActivity main = Harness.home("previous.lessons@mail.example", 16);
        main.onMenuItemSelected(MoreTabAction.PREVIOUS_LESSONS);

        // The first page: ten lessons, newest first, the home lesson left out.
        Harness.idleUntil(() -> main.findViewById(R.id.previousLessonsView) != null);
        GridView grid = main.findViewById(R.id.previousLessonsView);
        // The first page holds ten lessons.
        Harness.idleUntil(() -> grid.getCount() == 10);
        assertEquals("Lesson 15: Shopping", ((Lesson) grid.getItemAtPosition(0)).getTitle());

        // Offline, a scroll near the end asks for nothing.
        int asked = server.requests("/m/6/lessons.json").size();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no network info for either WiFi or mobile, the device appears offline.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        grid.smoothScrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idle();
        // The scroll near the end made no new request while offline.
        assertEquals(asked, server.requests("/m/6/lessons.json").size());
        Harness.server();
        // Scrolling back to the top lets the next scroll to position 9 count as reaching the end
        // again.
        grid.smoothScrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();

        // Scrolled near its end online, the grid asks for the next ten; the server fails, the
        // error dialog's retry asks for them again, and the grid gets the last five.
        Harness.errorWhileFailing("/m/6/lessons.json", () -> grid.smoothScrollToPosition(9)).getActionButton(DialogAction.POSITIVE).performClick();
        // After the retry the grid holds 15: the first ten plus the last five.
        Harness.idleUntil(() -> grid.getCount() == 15);
        assertEquals("Lesson 1: At the hotel", ((Lesson) grid.getItemAtPosition(14)).getTitle());
        List<ApiServer.Request> requests = server.requests("/m/6/lessons.json");
        // The last request asked for the page starting at offset 10.
        assertEquals("10", requests.get(requests.size() - 1).params.get("offset"));

        // A lesson's button opens it in LessonActivity, which shows its detail from the server.
        grid.setSelection(0);
        Harness.idleUntil(() -> grid.getFirstVisiblePosition() == 0);
        View first = grid.getChildAt(0);
        assertEquals("Lesson 15: Shopping", ((TextView) first.findViewById(R.id.list_item_title)).getText().toString());
        first.findViewById(R.id.lesson_button).performClick();
        // The lesson button starts LessonActivity from MainActivity.
        LessonActivity lesson = (LessonActivity) Harness.next(main);
        WebView web = lesson.findViewById(R.id.lesson_web_view);
        // Reports that the lesson's index page has loaded; the test then waits for the lesson's
        // HTML from the server.
        shadowOf(web).getWebViewClient().onPageFinished(web, LessonActivity.INDEX_URL);
        Harness.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Lesson 15</h1>"));
    }
}
