// Stand-in for the Unity engine bridge: records the responses forwarded to the game script.
package com.baidu.game.unity;

import java.util.ArrayList;
import java.util.List;

public class UnityAndroidGameSDK {

    /** The bridge's response sink. */
    public static final Bridge c_3 = new Bridge();

    public static class Bridge {
        /** Forwarded responses as {code, message, data}. */
        public final List<Object[]> responses = new ArrayList<>();

        public synchronized void a(int code, String message, Object data) {
            responses.add(new Object[]{code, message, data});
        }
    }
}
