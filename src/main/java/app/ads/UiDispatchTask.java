/*
 * Carries one result from MainThreadCallback to the main thread. When run, it invokes the owner's
 * wrapped callback with the stored code, message and data.
 */
package app.ads;

import android.util.Log;

/**
 * 作用在UI线程
 */
public class UiDispatchTask implements Runnable {

    /**
     * 回调
     */
    public final MainThreadCallback owner;

    /**
     * 返回码
     */
    public final int code;

    /**
     * 返回消息
     */
    public final String message;

    /**
     * 返回对象
     */
    public final Object data;

    public UiDispatchTask(MainThreadCallback owner, int code, String message, Object data) {
        this.owner = owner;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            // owner.callback is read at run time, so a callback replaced before this task runs is
            // the one that receives the result. Its exceptions are logged, not rethrown.
            this.owner.callback.onResult(this.code, this.message, this.data);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BaiduGameSdkLog", "dispatch2UI", e);
        }
    }
}
