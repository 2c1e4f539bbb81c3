// Stand-in for the outside security SDK (XSH): records each piece of data handed to it and answers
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
        public final Context context;
        public final String extra;
        public final int type;
        public final String data;

        Call(Context context, String extra, int type, String data) {
            this.context = context;
            this.extra = extra;
            this.type = type;
            this.data = data;
        }
    }

    public static final List<Call> calls = new ArrayList<>();

    private XSH() {
    }

    public static synchronized String gzfi(Context context, String extra, int type, String data) {
        calls.add(new Call(context, extra, type, data));
        if (data == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }
}
