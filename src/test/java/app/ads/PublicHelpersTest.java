/*
 * Checks ExpiryChecker's time windows and DownloadHelper's file-name, download and file helpers
 * under Robolectric. Times are built relative to now, which is captured once per test instance and
 * formatted in the same pattern the checker parses. Where the checker returns the current time,
 * assertNow accepts any result within five seconds of it.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

    private final long now = System.currentTimeMillis();
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String ago(long seconds) {
        // Seconds back from now, e.g. ago(3600) is exactly one hour earlier.
        return format.format(new Date(now - seconds * 1000));
    }

    private void assertNow(String time) throws Exception {
        // The 5 s tolerance covers the time between capturing now and the check.
        assertTrue(Math.abs(format.parse(time).getTime() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void expiryWindows() throws Exception {
        ExpiryChecker checker = new ExpiryChecker();
        // "0" never expires; a full hour (day) gives now; inside it elapsed is compared with the limit.
        assertEquals("false", checker.checkHoursElapsed(ago(7200), 99, "0"));
        assertNow(checker.checkHoursElapsed(ago(3600), 0, "5"));
        // At 3500 s, just under the hour, the second argument decides the result: 5 gives false
        // and 6 gives true.
        assertEquals("false", checker.checkHoursElapsed(ago(3500), 5, "5"));
        assertEquals("true", checker.checkHoursElapsed(ago(3500), 6, "5"));
        assertNow(checker.checkDaysElapsed(ago(86400), 0, "5"));
        assertEquals("true", checker.checkDaysElapsed(ago(86000), 6, "5"));
        // Seconds: "true" while the time between them is under the limit, else the later time.
        assertEquals("true", checker.checkSecondsElapsed("2024-01-01 00:01:00", "2024-01-01 00:00:01", "60"));
        assertEquals("2024-01-01 00:01:00", checker.checkSecondsElapsed("2024-01-01 00:01:00", "2024-01-01 00:00:00", "60"));
        Application app = RuntimeEnvironment.getApplication();
        // Marks the app as installed one hour ago, which falls within 2592000 seconds but not
        // within 60.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = now - 3_600_000;
        assertTrue(checker.isInstalledWithin(app, "2592000"));
        assertFalse(checker.isInstalledWithin(app, "60"));
    }

    @Test
    public void downloadHelper() {
        DownloadHelper helper = new DownloadHelper();
        // getFileName keeps the last path segment without its extension, and gives null when there
        // is no slash or no extension.
        assertEquals("clip", helper.getFileName("https://cdn.test/v/clip.mp4"));
        assertNull(helper.getFileName("clip"));
        assertNull(helper.getFileName("https://cdn.test/v/clip"));
        helper.download(RuntimeEnvironment.getApplication(), "https://cdn.test/v/clip.mp4", "clip.mp4");
        // download enqueues on the static DownloadManager and keeps the id, so the shadow can show
        // the queued request's URI.
        assertEquals(Uri.parse("https://cdn.test/v/clip.mp4"),
                shadowOf(shadowOf(DownloadHelper.downloadManager).getRequest(DownloadHelper.downloadId)).getUri());
        assertTrue(helper.fileExists(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
    }
}
