/*
 * Checks that SDK init stores the server's error texts together with their version, and that a
 * later handshake fetches them again only when the server announces a newer version. Messages are
 * read back through ErrorCache's static helpers; a code with no stored text falls back to a
 * generic message, as 12345 shows.
 */
package app.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.InitTest;
import app.config.TaskRunner;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorCacheTest {

    private PlatformServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = PlatformServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aNewerErrorDescVersionRefreshesTheStoredTexts() {
        ErrorCache cache = new ErrorCache();
        assertEquals(0, InitTest.init(context, server));
        // The texts are stored asynchronously, so the test polls until version 1 is cached before
        // reading any message.
        InitTest.await(() -> cache.getCachedVersion(context) == 1);
        assertEquals("This account cannot log in", ErrorCache.getMessageByCode(ErrorCache.readErrorCache(context), 80001));
        assertEquals("Request failed", ErrorCache.getMessageByCode(ErrorCache.readErrorCache(context), 12345));

        // The same version is not fetched again; a newer one replaces the texts.
        assertEquals(0, TaskRunner.handshake(context).resultCode);
        server.errorDescVersion = "2";
        server.errorDescs.put("80001", "Blocked");
        assertEquals(0, TaskRunner.handshake(context).resultCode);
        InitTest.await(() -> cache.getCachedVersion(context) == 2);
        assertEquals("Blocked", ErrorCache.getMessageByCode(ErrorCache.readErrorCache(context), 80001));
        // Two requests of kind 14 in all: one at init and one after the version bump, and none for
        // the unchanged handshake.
        assertEquals(2, server.received(14).size());
    }
}
