/*
 * Checks the crash reporter that PlatformFacade.init installs as the default uncaught-exception
 * handler. A crash is uploaded as tag 54, with device info and the whole cause chain in its log,
 * and is then passed to the handler that was default before. A time stored under lastCrashReport
 * in SettingsStore limits uploads; the test rewrites it and installs the reporter again to probe
 * both sides of the limit. The earlier default handler is restored in finally, so later tests do
 * not inherit the reporter.
 */
package app.sdk.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.ads.LaunchParams;
import app.ads.PlatformFacade;
import app.ads.ResponseDispatcher;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void crashSendsTag54AtMostOncePer8SecondsAndChains() throws Exception {
        PlatformServer server = PlatformServer.start();
        // The server address goes into the sdk.server system property before init runs.
        System.setProperty("sdk.server", server.url());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // A release build from channel 90002 (the channel is read from the APK's comment).
        File apk = File.createTempFile("game", ".apk");
        // Builds an APK with one empty entry and a JSON comment; pointing sourceDir at it makes
        // this file the app's own APK.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.setComment("{\"channel\":\"90002\"}");
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.closeEntry();
        }
        game.getApplicationInfo().sourceDir = apk.getPath();
        List<Throwable> chained = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // This recording handler must be the default before init, because the reporter passes
        // crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> chained.add(e));
        LaunchParams params = new LaunchParams();
        params.setTimestamp(1001);
        params.setToken("key-1");
        try {
            // Init installs the reporter and sets the endpoints before its fetch.
            PlatformFacade.init(game, params, (code, msg, value) -> { });
            ResponseDispatcher.SingletonHolder.instance.setContext(game);
            assertSame(CrashReporter.instance, Thread.getDefaultUncaughtExceptionHandler());

            Exception crash = new IllegalStateException("boom", new IOException("disk full"));
            // The handler is called directly on the test thread, and the next assertion expects
            // the tag to be on the server already when it returns.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, server.tags.size());
            JSONObject tag = server.tags.get(0);
            assertEquals("54", tag.getString("ID"));
            assertTrue(tag.getJSONObject("Extend").getString("Device").contains("MODEL="));
            String log = tag.getJSONObject("Extend").getString("Log");
            // Both the outer message and the cause's message appear, so the log holds the full
            // chain.
            assertTrue(log.contains("boom") && log.contains("disk full"));
            assertEquals(List.of(crash), chained);

            // A report 7 s ago: chained, not sent; 8 s ago: sent again.
            for (int seconds : new int[]{7, 8}) {
                // commit writes synchronously, so the install and the crash that follow both see
                // the rewritten time.
                SettingsStore.getInstance(game).prefs.edit()
                        .putLong("lastCrashReport", System.currentTimeMillis() - seconds * 1000L).commit();
                CrashReporter.install(game);
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            }
            // Every crash is passed on, three in all, but only two are sent: the one 7 s after the
            // last report was held back, and the one 8 s after went out.
            assertEquals(3, chained.size());
            assertEquals(2, server.tags.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            server.stop();
        }
    }
}
