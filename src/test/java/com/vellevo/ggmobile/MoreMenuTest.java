/*
 * Drives MainActivity's bottom tabs and the screens reached from its More tab, checking which
 * fragment is hosted and what each web view loads. Most tests start from Harness.home, then switch
 * tabs or call onMenuItemSelected. They wait for a fragment class with Harness.waitForHosted and
 * inspect the web view through Robolectric's ShadowWebView. clickRow finds menu rows by the start
 * of their text, and backToMore returns to the More screen between rows. The theme test drives
 * MainActivity through an ActivityController so it can pass the activity through the background
 * and back. The terms test starts from the sign-up screen instead.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.activity.SimpleWebViewActivity;
import com.vellevo.ggmobile.activity.SplashActivity;
import com.vellevo.ggmobile.activity.AuthenticationActivity;
import com.vellevo.ggmobile.fragment.HelpFragment;
import com.vellevo.ggmobile.fragment.LessonListFragment;
import com.vellevo.ggmobile.fragment.LibsFragment;
import com.vellevo.ggmobile.fragment.MoreTabFragment;
import com.vellevo.ggmobile.fragment.NotificationsFragment;
import com.vellevo.ggmobile.fragment.SelectedLessonFragment;
import com.vellevo.ggmobile.fragment.WebViewFragment;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test uses its own account email, so accounts on the shared stub server stay apart.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {

    private final ApiServer server = Harness.server();

    /**
     * The four tabs are numbered from 0; index 3 is More in every test here.
     */
    private static AHBottomNavigation tabs(MainActivity main) {
        return main.findViewById(R.id.bottom_navigation);
    }

    /** Clicks the row of the list whose title starts with the string. */
    private static void clickRow(MainActivity main, int list, int title) {
        // Waits until the RecyclerView has rows, then matches each laid-out row's menu_item_text
        // by prefix. Only rows currently attached as children are searched, and the first match is
        // clicked.
        RecyclerView rows = main.findViewById(list);
        Harness.idleUntil(() -> rows.getChildCount() > 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.menu_item_text)).getText().toString().startsWith(main.getString(title))) {
                row.performClick();
                return;
            }
        }
        // Reaching this line means no laid-out row matched, and the test fails with the title it
        // looked for.
        fail("no row " + main.getString(title));
    }

    /**
     * Back from a screen opened on the More tab must return to MoreTabFragment.
     */
    private static void backToMore(MainActivity main) {
        main.onBackPressed();
        Harness.waitForHosted(main, MoreTabFragment.class);
    }

    /** The page opened from the More tab. */
    private static ShadowWebView page(MainActivity main, MoreTabAction item) {
        // Switches to the More tab first, so the item is always chosen from the More screen, even
        // when a web page is already shown.
        tabs(main).setCurrentItem(3);
        Harness.waitForHosted(main, MoreTabFragment.class);
        main.onMenuItemSelected(item);
        Harness.waitForHosted(main, WebViewFragment.class);
        return shadowOf((WebView) main.findViewById(R.id.simple_web_view));
    }

    @Test
    public void tabsSwitchScreensAndBackComesHome() {
        MainActivity main = Harness.home("tabs.user@mail.example", 1);
        // The bottom navigation has four tabs.
        assertEquals(4, tabs(main).getItemsCount());

        tabs(main).setCurrentItem(1);
        Harness.waitForHosted(main, WebViewFragment.class);
        ShadowWebView performance = shadowOf((WebView) main.findViewById(R.id.simple_web_view));
        // Tab 1's page is loaded as HTML data, not from a URL, so the test waits for
        // loadDataWithBaseURL.
        Harness.idleUntil(() -> performance.getLastLoadDataWithBaseURL() != null);
        assertTrue(performance.getLastLoadDataWithBaseURL().data.contains("Your performance"));

        tabs(main).setCurrentItem(3);
        Harness.waitForHosted(main, MoreTabFragment.class);
        // Back from the More tab returns to tab 0's SelectedLessonFragment; back again finishes
        // the activity.
        main.onBackPressed();
        Harness.waitForHosted(main, SelectedLessonFragment.class);
        assertEquals(0, tabs(main).getCurrentItem());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRowOfEachListOpensItsScreen() {
        MainActivity main = Harness.home("more.rows@mail.example", 1);
        tabs(main).setCurrentItem(3);
        Harness.waitForHosted(main, MoreTabFragment.class);

        clickRow(main, R.id.menu_list, R.string.previous_lessons);
        Harness.waitForHosted(main, LessonListFragment.class);
        backToMore(main);
        clickRow(main, R.id.menu_list2, R.string.notification);
        Harness.waitForHosted(main, NotificationsFragment.class);
        backToMore(main);
        // The rate row leaves no fragment to wait for; it starts the store activity, and the More
        // screen stays for the next row.
        clickRow(main, R.id.menu_list3, R.string.rate_us_title);
        assertEquals("market://details?id=com.vellevo.ggmobile", shadowOf(main).getNextStartedActivity().getDataString());
        clickRow(main, R.id.menu_list4, R.string.help);
        Harness.waitForHosted(main, HelpFragment.class);
    }

    @Test
    public void webPagesLoadTheirAddresses() {
        MainActivity main = Harness.home("more.pages@mail.example", 1);
        ShadowWebView faq = page(main, MoreTabAction.FAQ);
        assertEquals(server.domain + "/pages/faq.html", faq.getLastLoadedUrl());
        // The FAQ page is requested with the X-A9-CONTENT-ONLY header set to "1".
        assertEquals("1", faq.getLastAdditionalHttpHeaders().get("X-A9-CONTENT-ONLY"));
        assertEquals(server.domain + "/pages/about.html", page(main, MoreTabAction.ABOUT_US).getLastLoadedUrl());
        assertEquals(server.domain + "/pages/science.html", page(main, MoreTabAction.THE_SCIENCE).getLastLoadedUrl());
        ShadowWebView interests = page(main, MoreTabAction.INTERESTS);
        // The interests page, like the performance tab, arrives as HTML data.
        Harness.idleUntil(() -> interests.getLastLoadDataWithBaseURL() != null);
        assertTrue(interests.getLastLoadDataWithBaseURL().data.contains("Your interests"));
    }

    @Test
    public void themePageStaysOnReturnToTheAppAndClosesOnAChoice() {
        Harness.signIn("more.theme@mail.example");
        SplashActivity splash = Harness.launch(SplashActivity.class);
        Harness.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // Built from the intent that SplashActivity started, through a controller so the test can
        // drive the lifecycle below.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        MainActivity main = app.get();
        ShadowWebView theme = page(main, MoreTabAction.THEME);
        WebView web = main.findViewById(R.id.simple_web_view);
        // The shadow web view does not call its client on its own, so the test reports the page
        // start by hand.
        theme.getWebViewClient().onPageStarted(web, theme.getLastLoadedUrl(), null);

        // Back in the app, the page is loaded again and stays.
        app.pause().stop().restart().start().resume();
        theme.getWebViewClient().onPageStarted(web, theme.getLastLoadedUrl(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // The theme page is still hosted after returning to the app.
        assertTrue(Harness.hosted(main) instanceof WebViewFragment);

        // A theme chosen in the page closes it.
        theme.getWebViewClient().onPageStarted(web, theme.getLastLoadedUrl() + "?theme=1", null);
        Harness.waitForHosted(main, MoreTabFragment.class);
    }

    @Test
    public void helpOffersItsListSocialLinksAndLibraries() {
        MainActivity main = Harness.home("more.help@mail.example", 1);
        // The help screen opens directly from the More action, without switching tabs.
        main.onMenuItemSelected(MoreTabAction.HELP);
        Harness.waitForHosted(main, HelpFragment.class);
        main.findViewById(R.id.twitter_page).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("twitter"));

        clickRow(main, R.id.menu_list, R.string.contact_us_logging_in);
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does; the inner
        // mailto carries a Feedback subject.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString().startsWith("mailto:?subject=Feedback"));

        clickRow(main, R.id.menu_list, R.string.libs_we_use);
        Harness.waitForHosted(main, LibsFragment.class);
        ListView libraries = main.findViewById(R.id.libsList);
        Harness.idleUntil(() -> libraries.getChildCount() > 1);
        // Clicks the second library row; its license opens as a raw GitHub URL in a
        // WebViewFragment.
        libraries.performItemClick(libraries.getChildAt(1), 1, 1);
        Harness.waitForHosted(main, WebViewFragment.class);
        ShadowWebView license = shadowOf((WebView) main.findViewById(R.id.simple_web_view));
        assertTrue(license.getLastLoadedUrl().startsWith("https://raw.githubusercontent.com/"));
    }

    @Test
    public void termsOpenFromTheSignUpScreen() {
        // Opens the authentication screen through its free-test button, where the terms link is
        // shown.
        AuthenticationActivity auth = Harness.authentication(R.id.btn_free_test);
        auth.findViewById(R.id.terms_of_use).performClick();
        SimpleWebViewActivity terms = (SimpleWebViewActivity) Harness.next(auth);
        WebView webView = terms.findViewById(R.id.simple_web_view);
        assertEquals(server.domain + "/pages/terms.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(terms.getString(R.string.terms_of_use), terms.getSupportActionBar().getTitle());

        // An image of the page that fails leaves the page shown.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, Harness.webRequest(server.domain + "/img/1.png", false), null);
        assertEquals(server.domain + "/pages/terms.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
