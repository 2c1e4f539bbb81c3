package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

    private static final long HOUR = 3600_000L;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final long now = System.currentTimeMillis();

    private String ago(long millis) {
        return format.format(new Date(now - millis));
    }

    @Test
    public void expiryWindows() {
        ExpiryChecker checker = new ExpiryChecker();
        String nowText = ago(0);
        // Hours: "0" never expires; a full hour gives now; inside the hour elapsed is compared.
        assertEquals("false", checker.checkHoursElapsed(ago(5 * HOUR), 99, "0"));
        assertEquals(nowText, checker.checkHoursElapsed(ago(HOUR), 0, "5"));
        assertEquals("false", checker.checkHoursElapsed(ago(HOUR - 1000), 5, "5"));
        assertEquals("true", checker.checkHoursElapsed(ago(HOUR - 1000), 6, "5"));
        // Days: the same with a full day.
        assertEquals(nowText, checker.checkDaysElapsed(ago(24 * HOUR), 0, "5"));
        assertEquals("true", checker.checkDaysElapsed(ago(24 * HOUR - 1000), 6, "5"));
        // Seconds: "true" while the gap is under the limit, else the later time.
        assertEquals("true", checker.checkSecondsElapsed(nowText, ago(59_000), "60"));
        assertEquals(nowText, checker.checkSecondsElapsed(nowText, ago(60_000), "60"));
        // Install time window.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = now - 30_000;
        assertTrue(checker.isInstalledWithin(app, "60"));
        assertFalse(checker.isInstalledWithin(app, "10"));
    }

    @Test
    public void downloadHelper() throws Exception {
        DownloadHelper helper = new DownloadHelper();
        assertEquals("clip", helper.getFileName("https://cdn.test/v/clip.mp4"));
        assertNull(helper.getFileName("clip"));
        File file = File.createTempFile("clip", ".mp4");
        assertTrue(helper.fileExists(file.getPath()));
        file.delete();
        assertFalse(helper.fileExists(file.getPath()));

        Application app = RuntimeEnvironment.getApplication();
        helper.download(app, "https://cdn.test/v/clip.mp4", "clip.mp4");
        DownloadManager.Request request = shadowOf(DownloadHelper.downloadManager).getRequest(DownloadHelper.downloadId);
        ShadowDownloadManager.ShadowRequest queued = shadowOf(request);
        assertEquals(Uri.parse("https://cdn.test/v/clip.mp4"), queued.getUri());
        assertTrue(queued.getDestination().getPath().endsWith("/clip.mp4"));
        assertFalse(queued.getAllowedOverRoaming());
    }
}
