// Stand-in for the outside security SDK (XSH): records the type and data of each call and answers
// with the data packed as a token (Base64), where the real SDK answers with its own encrypted form.
package com.baidu.xsecurity.ac;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class XSH {

    /** One call of gzfi, as received. */
    public static final class Call {
        public final int type;
        public final String data;

        Call(int type, String data) {
            this.type = type;
            this.data = data;
        }
    }

    public static final List<Call> calls = new ArrayList<>();

    public static synchronized String gzfi(Context context, String extra, int type, String data) {
        calls.add(new Call(type, data));
        if (data == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }
}
