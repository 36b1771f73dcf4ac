/*
 * A Robolectric test: the stored opening count is set to 49 before the splash screen starts, so
 * this launch counts as the fiftieth. MainActivity then hosts RecommendFragment, whose link comes
 * from the stub server; tapping it copies it, and the share button sends it in a chooser.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.activity.SplashActivity;
import com.vellevo.ggmobile.fragment.RecommendFragment;
import com.vellevo.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecommendTest {

    private final ApiServer server = Harness.server();

    @Test
    public void fiftiethOpeningRecommendsTheServersLinkToCopyAndShare() {
        Harness.signIn("recommend.user@mail.example");
        // The count is written before the launch, since it is read while the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_NAME, 0).edit().putInt(MainActivity.OPENING_COUNT, 49).apply();
        MainActivity main = (MainActivity) Harness.nextWhenStarted(Harness.launch(SplashActivity.class));
        Harness.waitForHosted(main, RecommendFragment.class);

        TextView link = main.findViewById(R.id.recommend_referral_link);
        // The link arrives after a server call, so the test waits until the view holds text.
        Harness.idleUntil(() -> link.length() > 0);
        assertTrue(link.getText().toString().matches("http://localhost:8742/r/[0-9a-f]+/AP"));

        link.performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        main.findViewById(R.id.recommend_share_this_link).performClick();
        // The share is started inside a chooser, so the actual share intent is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link.getText().toString()));
    }
}
