/*
 * Runs the main activity's diplomas screen against the stub server for a user who has sent three
 * lessons. It covers the diploma PDF's download into Downloads with its notifications, and a
 * failed portfolio download. MediaScanner replaces the platform's scanFile, so the test holds the
 * listener and decides when the scan completes. notification() and text() read the notification
 * posted under id 10.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.stub.ApiServer;

import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DiplomasTest.MediaScanner.class)
public class DiplomasTest {

    private final ApiServer server = Harness.server();

    /** The device's media scanner, which the test answers once the file is written. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /**
         * Static and volatile: written by scanFile on whatever thread calls it and read by the
         * test's wait. The values are kept across tests, so a test clears callback first.
         */
        static volatile String path;
        static volatile MediaScannerConnection.OnScanCompletedListener callback;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener listener) {
            // Keeps only the first path and never calls the listener itself.
            path = paths[0];
            callback = listener;
        }
    }

    /** The diplomas screen of a user who did three lessons, its list shown. */
    private MainActivity diplomas(String email) {
        MainActivity main = Harness.home(email, 3);
        // Three lessons sent: a diploma and the portfolio are due.
        String key = new VellevoSettings(main).getLogin().getAppKey();
        // Each lesson's form is requested with the user's app key under the A9_APP_KEY name, once
        // for each of lessons 1 to 3.
        for (int lesson = 1; lesson <= 3; lesson++)
            Harness.browse(server.domain + "/cbin/posttorfmail.cgi?lesson=" + lesson + "&q1=x", "A9_APP_KEY", key);
        // Write access to external storage is granted before the screen opens, so saving to
        // Downloads isn't refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onMenuItemSelected(MoreTabAction.PORTFOLIO_AND_DIPLOMA);
        Harness.idleUntil(() -> main.findViewById(R.id.listView) != null
                && ((ListView) main.findViewById(R.id.listView)).getAdapter() != null);
        return main;
    }

    private static Notification notification(MainActivity main) {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of throwing, and the failure
        // wait relies on that.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void diplomaPdfIsDownloadedWithItsNotifications() throws Exception {
        // Cleared so that the wait below needs this test's own scan.
        MediaScanner.callback = null;
        MainActivity main = diplomas("diplomas.pdf@mail.example");
        assertTrue(main.findViewById(R.id.portfolio_btn).isEnabled());
        ListView certificates = main.findViewById(R.id.listView);
        // One certificate row for the three lessons.
        assertEquals(1, certificates.getCount());
        assertEquals("Free trial: 3 lessons done", ((TextView) certificates.getChildAt(0).findViewById(R.id.diploma_description)).getText().toString());

        // An interrupted permission request comes back empty and changes nothing.
        Harness.hosted(main).onRequestPermissionsResult(5, new String[0], new int[0]);

        // The PDF goes into Downloads under a progress notification.
        certificates.getChildAt(0).findViewById(R.id.diploma_button).performClick();
        Harness.idleUntil(() -> MediaScanner.callback != null);
        // The public Downloads directory with the file name Diploma.pdf, and the scanner must be
        // asked for exactly this path.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Diploma.pdf");
        assertEquals(pdf.toString(), MediaScanner.path);
        // ISO-8859-1 maps each byte to one char, so the PDF's bytes can be searched for the text
        // string.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("(Diploma of diplomas.pdf@mail.example: 3 lessons done)"));
        assertEquals("Diploma", notification(main).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Downloading…", text(notification(main)));
        // While downloading, the notification has this title and text and an indeterminate
        // progress bar.
        assertTrue(notification(main).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        // Once the scanner has registered it, the notification opens it.
        Uri uri = Uri.parse("content://media/external/downloads/1");
        // Completing the scan with a content URI updates the same notification, whose content
        // intent now carries that URI as its data.
        MediaScanner.callback.onScanCompleted(MediaScanner.path, uri);
        assertEquals("Download complete", text(notification(main)));
        assertEquals(uri, shadowOf(notification(main).contentIntent).getSavedIntent().getData());
    }

    @Test
    public void failedPortfolioDownloadIsNotified() {
        MainActivity main = diplomas("diplomas.failed@mail.example");
        String key = new VellevoSettings(main).getLogin().getAppKey();
        // The portfolio's PDF URL is read from the diplomas JSON under portfolio.diploma_pdf_url,
        // and its path is then made to fail.
        String portfolio = JsonParser.parseString(Harness.browse(server.domain + "/m/3/diplomas.json", "A9_APP_KEY", key))
                .getAsJsonObject().getAsJsonObject("portfolio").get("diploma_pdf_url").getAsString();
        server.failingPaths.add(URI.create(portfolio).getPath());
        try {
            main.findViewById(R.id.portfolio_btn).performClick();
            // Waits for a notification whose text reports the failure, then checks that it is the
            // portfolio's.
            Harness.idleUntil(() -> notification(main) != null && "Download failed".equals(text(notification(main))));
            assertEquals("Portfolio", notification(main).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        } finally {
            // Runs even when an assertion fails.
            server.failingPaths.remove(URI.create(portfolio).getPath());
        }
    }
}
