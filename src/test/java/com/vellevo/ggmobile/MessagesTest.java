/*
 * Runs on a tablet configuration and follows the unread count of the messages tab as lessons are
 * completed, messages are opened and messages are deleted. Each of the 12 lessons is answered on
 * the stub server through Harness.browse before MainActivity launches. The tab badge is read with
 * badge, which walks the view tree with collect. messages switches to the third tab and waits
 * until every adapter row is laid out, so iconColor and the click steps can reach rows by index. A
 * second launch at the end checks that the count persists.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.adapter.MessagesAdapter;
import com.vellevo.ggmobile.fragment.MessagesFragment;
import com.vellevo.ggmobile.fragment.WebViewFragment;
import com.vellevo.ggmobile.module.Login;
import com.vellevo.ggmobile.module.Message;
import com.vellevo.stub.ApiServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a tablet (xlarge) the lesson tab shows the statistics, which count the lessons done. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class MessagesTest {

    /**
     * Stub API server from Harness; it delivers the lessons and takes their answers.
     */
    private final ApiServer server = Harness.server();

    /**
     * Depth-first walk that adds every view carrying the id to found, in layout order. A matching
     * view must be a TextView, or the cast throws.
     */
    private static void collect(View view, int id, List<TextView> found) {
        if (view.getId() == id)
            found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), id, found);
    }

    /** The unread count on the messages tab (the third one). */
    private static String badge(MainActivity main) {
        List<TextView> badges = new ArrayList<>();
        // Each tab of the bottom navigation has its own notification badge with this id, so the
        // walk returns them in tab order.
        collect(main.findViewById(R.id.bottom_navigation), R.id.bottom_navigation_notification, badges);
        // Index 2 is the third tab's badge; this throws if fewer than three are found.
        return badges.get(2).getText().toString();
    }

    /**
     * Selects the messages tab, waits until MessagesFragment is hosted, and returns its list.
     */
    private static ListView messages(MainActivity main) {
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(2);
        Harness.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_host) instanceof MessagesFragment);
        ListView list = main.findViewById(R.id.message_list);
        // Waits until every item has a row view, because the callers reach rows through getChildAt
        // by position.
        Harness.idleUntil(() -> list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    /**
     * Reads the solid colour of a row's icon background; the icon must use a GradientDrawable.
     */
    private static int iconColor(ListView list, int row) {
        return ((GradientDrawable) list.getChildAt(row).findViewById(R.id.message_icon).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void lessonsDoneUnlockMessagesThatAreReadAndDeleted() {
        String email = "messages.user@mail.example";
        Login login = Harness.signIn(email);
        server.deliverLessons(email, 12);
        // Posts the answers for lessons 1 to 12, each with the account's app key header, so the
        // server counts all twelve as done.
        for (int lesson = 1; lesson <= 12; lesson++)
            Harness.browse(server.domain + "/cbin/posttorfmail.cgi?lesson=" + lesson, "A9_APP_KEY", login.getAppKey());
        MainActivity main = Harness.launch(MainActivity.class);
        // 12 lessons done unlock the first 5 messages, all unread.
        Harness.idleUntil(() -> "5".equals(badge(main)));

        ListView list = messages(main);
        // The list holds exactly the five unlocked messages.
        assertEquals(5, list.getAdapter().getCount());
        // Each icon has its message's colour: message 4's, then message 3's.
        assertEquals(0xFF8E24AA, iconColor(list, 0));
        assertEquals(0xFFFDD835, iconColor(list, 1));
        // A message without a link shows its text as it is.
        MessagesAdapter plain = new MessagesAdapter(main, new ArrayList<>(Collections.singletonList(
                new Message(0, "Welcome to your messages.", true, "", 0xFF43A047))), (MessagesFragment) Harness.hosted(main));
        assertEquals("Welcome to your messages.", ((TextView) plain.getView(0, null, list).findViewById(R.id.message_text)).getText().toString());
        // The newest message first: message 4, about the science, opens its page.
        list.getChildAt(0).findViewById(R.id.clickableLayout).performClick();
        assertEquals("4", badge(main));
        Harness.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_host) instanceof WebViewFragment);

        // The fragment was replaced by the web page, so the list is fetched again after returning
        // to the messages tab.
        list = messages(main);
        // Deleting the second row, still unread, leaves four messages and lowers the badge from 4
        // to 3.
        list.getChildAt(1).findViewById(R.id.delete_button).performClick();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("3", badge(main));

        // The counts survive a restart.
        MainActivity again = Harness.launch(MainActivity.class);
        // The new activity must show 3 again, so both the read and the deleted state are kept
        // outside the first activity.
        Harness.idleUntil(() -> "3".equals(badge(again)));
    }
}
