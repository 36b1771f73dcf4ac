/*
 * Runs the main activity's desserts screen against the stub server. It covers paging of the list
 * and each media kind, the player's full-screen switch, and a reused row rebound to other
 * desserts. desserts() opens the screen from the More tab and waits for a first page. row()
 * scrolls to a position and waits for its holder, since RecyclerView binds only rows near the
 * visible ones.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.Gson;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.adapter.DessertsAdapter;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.ggmobile.module.Dessert;
import com.vellevo.stub.ApiServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class DessertsTest {

    private final ApiServer server = Harness.server();

    /** The desserts screen, its first page shown. */
    private static RecyclerView desserts(MainActivity main) {
        main.onMenuItemSelected(MoreTabAction.DESSERTS);
        Harness.idleUntil(() -> main.findViewById(R.id.recycler_dessert) != null);
        RecyclerView list = main.findViewById(R.id.recycler_dessert);
        // The list is found before its first page has arrived, so the wait is on a non-zero count.
        Harness.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Harness.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void dessertsArePagedWithQuoteAndMedia() {
        // 25 lessons give 25 desserts, lesson 25 first, and the first page holds 20 of them.
        MainActivity main = Harness.home("desserts.paged@mail.example", 25);
        RecyclerView list = desserts(main);
        assertEquals(20, list.getAdapter().getItemCount());

        // Lesson 25's dessert is a video: its poster first, the player once the poster is tapped.
        View video = row(list, 0);
        assertEquals("Lesson 25: Shopping", ((TextView) video.findViewById(R.id.list_item_title)).getText().toString());
        assertEquals("Practice makes perfect.", ((TextView) video.findViewById(R.id.list_item_quote)).getText().toString());
        ImageButton poster = video.findViewById(R.id.list_item_image);
        // The poster loads asynchronously, so it is tapped only once it has a drawable.
        Harness.idleUntil(() -> poster.getDrawable() != null);
        poster.performClick();
        WebView player = video.findViewById(R.id.list_item_video);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The player's page is built around a source element that points at the stub's media URL.
        assertTrue(shadowOf(player).getLastLoadData().data.contains("<source src=\"" + server.domain + "/media/dessert-25.mp4\""));

        // Lesson 24's is an image, lesson 23's an audio played in the page.
        ImageButton image = row(list, 1).findViewById(R.id.list_item_image);
        Harness.idleUntil(() -> image.getDrawable() != null);
        View audio = row(list, 2);
        // An audio dessert has no image area, and its player page holds the mp3 source.
        assertEquals(View.GONE, audio.findViewById(R.id.list_item_image_layout).getVisibility());
        assertTrue(shadowOf((WebView) audio.findViewById(R.id.list_item_video)).getLastLoadData().data
                .contains("<source src=\"" + server.domain + "/media/dessert-23.mp3\""));

        // Offline, the end of the list asks for nothing.
        int asked = server.requests("/m/6/desserts.json").size();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both network types are set to null, so the app sees no connection.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Row 19 is the last row of the first page of 20.
        row(list, 19);
        assertEquals(asked, server.requests("/m/6/desserts.json").size());
        Harness.server();
        // Back to the top and then the middle, so the next move to row 19 is a new scroll to the
        // end.
        row(list, 0);
        row(list, 10);

        // Scrolled near the end again online, the next page is asked for; the server fails, the
        // error dialog's retry asks for it again, and a short page ends the paging.
        Harness.errorWhileFailing("/m/6/desserts.json", () -> row(list, 19)).getActionButton(DialogAction.POSITIVE).performClick();
        // 20 + 5 = 25 once the retried page, holding the 5 desserts left, has arrived.
        Harness.idleUntil(() -> list.getAdapter().getItemCount() == 25);
        List<ApiServer.Request> requests = server.requests("/m/6/desserts.json");
        // The retried request's offset is the 20 rows already loaded.
        assertEquals("20", requests.get(requests.size() - 1).params.get("offset"));
        row(list, 24);
        // Row 24 is the last. A page of 5, fewer than 20, ends the paging, so after half a second
        // of idling no request has been added.
        long until = System.currentTimeMillis() + 500;
        Harness.idleUntil(() -> System.currentTimeMillis() > until);
        assertEquals(requests.size(), server.requests("/m/6/desserts.json").size());
    }

    @Test
    public void videoGoesFullScreenAndBack() {
        MainActivity main = Harness.home("desserts.video@mail.example", 1);
        View video = row(desserts(main), 0);
        video.findViewById(R.id.list_item_image).performClick();
        WebView player = video.findViewById(R.id.list_item_video);
        // The chrome client the activity set on the player, called directly here with a blank view
        // and an empty callback.
        WebChromeClient browser = shadowOf(player).getWebChromeClient();

        // The player's full screen button: the video fills the screen, toolbar and tabs hidden.
        browser.onShowCustomView(new View(main), () -> { });
        assertEquals(View.VISIBLE, main.findViewById(R.id.dessert_video_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation).getVisibility());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        browser.onHideCustomView();
        // Hiding reverses each change, and the fullscreen bit goes back to 0.
        assertEquals(View.GONE, main.findViewById(R.id.dessert_video_view).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void aReusedRowShowsItsOwnDessert() {
        MainActivity main = Harness.home("desserts.reused@mail.example", 1);
        RecyclerView list = desserts(main);
        DessertsAdapter adapter = (DessertsAdapter) list.getAdapter();
        // Two image desserts: one with an empty script and no quote, one with no script.
        Gson gson = new Gson();
        // The shared tail that closes each object: an image medium at the stub's dessert-2 image.
        String image = ",\"media\":{\"type\":\"image\",\"url\":\"" + server.domain + "/img/dessert-2.png\"}}";
        // The first has scripttext as an empty string. The second has no scripttext key at all, so
        // Gson leaves that field null.
        adapter.setDataSet(Arrays.asList(gson.fromJson("{\"lesson_title\":\"Lesson 2\",\"scripttext\":\"\"" + image, Dessert.class),
                gson.fromJson("{\"lesson_title\":\"Lesson 3\"" + image, Dessert.class)));

        // The row that showed lesson 1's video shows them: no old text, and its cover plays no video.
        DessertsAdapter.DessertViewHolder row = (DessertsAdapter.DessertViewHolder) list.findViewHolderForAdapterPosition(0);
        // The holder is bound directly, as RecyclerView does when it reuses one, and must lose
        // lesson 1's text for both the empty and the missing script.
        adapter.onBindViewHolder(row, 1);
        assertEquals("", row.getScriptView().getText().toString());
        assertEquals("", row.getQuoteView().getText().toString());
        row.getCover().performClick();
        // Tapping an image dessert's cover leaves the video player hidden.
        assertEquals(View.GONE, row.getVideoView().getVisibility());
        adapter.onBindViewHolder(row, 2);
        assertEquals("", row.getScriptView().getText().toString());
    }
}
