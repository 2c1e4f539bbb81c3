/*
 * Exercises the handshake through TaskRunner.handshake and reads back, from the server's log of
 * kind 1 requests, the code it answered each time. A single test walks through the key exchange at
 * init, reuse of the stored key, recovery from a forgotten session, following a redirect once, and
 * rejecting a success answer that lacks a session id. Each step indexes the log from where the
 * previous step stopped, so the steps must stay in this order.
 */
package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.ads.InitTest;
import app.config.TaskRunner;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SessionRequestTest {

    private PlatformServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The SDK's shared login config; the test changes its key cache and reads its session.
     */
    private final LoginConfig config = LoginConfig.SingletonHolder.instance;

    @Before
    public void setUp() {
        server = PlatformServer.start();
        assertEquals(0, InitTest.init(context, server));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The answers the server gave to the handshakes from the index-th on. */
    private int[] answersFrom(int index) {
        List<PlatformServer.Request> list = server.received(1);
        // Copies the answer codes from position index to the end of the log; with five entries,
        // index 3 yields two codes. An index past the log size makes the length negative and
        // throws.
        int[] answers = new int[list.size() - index];
        for (int i = 0; i < answers.length; i++) {
            answers[i] = list.get(index + i).answer;
        }
        return answers;
    }

    @Test
    public void handshakeExchangesKeysAndFollowsTheServer() {
        // Init: the built-in key is refused (1002), the re-send with the server's key is taken.
        assertArrayEquals(new int[] {1002, 0}, answersFrom(0));
        // A new process has no key in memory: the stored one is used at once.
        config.rsaKeyCache.publicKey = null;
        assertEquals(0, TaskRunner.handshake(context).resultCode);
        // A single new entry answered 0: the stored key was accepted with no refusal round.
        assertArrayEquals(new int[] {0}, answersFrom(2));

        // The server forgot the session: 1003, then a handshake without SessionID.
        String old = new String(config.getSessionInfo().sessionId);
        server.dropSessions();
        assertEquals(0, TaskRunner.handshake(context).resultCode);
        // Index 3, because init logged two entries and the previous step one; the first request
        // after dropSessions still carries the old id.
        assertEquals(old, server.received(1).get(3).sessionId);
        assertArrayEquals(new int[] {1003, 0}, answersFrom(3));
        // The retry sends an empty session id, and the SDK ends up holding a different session.
        assertEquals("", server.received(1).get(4).sessionId);
        assertNotEquals(old, new String(config.getSessionInfo().sessionId));

        // 1004 moves the SDK to the new address once; a second 1004 is not followed.
        server.redirects = 1;
        assertEquals(0, TaskRunner.handshake(context).resultCode);
        // Entry 5 is the handshake answered 1004, and entry 6 is its re-send to the new path.
        assertEquals("/r1/union/game/call", server.received(1).get(6).path);
        assertTrue(ApiConfig.unionUrl.endsWith("/r1/union/game/call"));
        server.redirects = 2;
        assertEquals(1004, TaskRunner.handshake(context).resultCode);
        // Nine entries: this step added two, the first answered 1004 and its redirected re-send
        // answered 1004 again and not followed further.
        assertEquals(9, server.received(1).size());

        // A 0 answer without SessionId fails and keeps the old session.
        SessionData before = config.getSessionInfo();
        server.omitSessionId = true;
        // The call fails with Integer.MIN_VALUE, and the stored session is compared with the one
        // read before the call to show it was kept.
        assertEquals(Integer.MIN_VALUE, TaskRunner.handshake(context).resultCode);
        assertEquals(before, config.getSessionInfo());
    }
}
