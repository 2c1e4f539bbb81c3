/*
 * Checks that ResponseForwarder passes each response's code, message and value, in order, to the
 * Unity bridge, whose shared responses list records them.
 */
package app.sdk.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.baidu.game.unity.UnityAndroidGameSDK;

import org.junit.Test;

import java.util.List;

public class ResponseForwarderTest {

    @Test
    public void responsesReachTheUnityBridge() {
        List<Object[]> got = UnityAndroidGameSDK.c_3.responses;
        // The list is static, so it is cleared before the two responses are counted.
        got.clear();
        ResponseForwarder forwarder = new ResponseForwarder(new UnityAndroidGameSDK());
        forwarder.onResponse(0, "ok", null);
        forwarder.onResponse(-21, "cancelled", null);
        assertEquals(2, got.size());
        assertArrayEquals(new Object[]{0, "ok", null}, got.get(0));
        assertArrayEquals(new Object[]{-21, "cancelled", null}, got.get(1));
    }
}
