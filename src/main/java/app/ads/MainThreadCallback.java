/*
 * Delivers a wrapped callback's result on the main thread. When called there, the callback runs at
 * once. When called on any other thread, it posts a UiDispatchTask to a main-looper Handler.
 * Exceptions from the wrapped callback are logged, not rethrown.
 */
package app.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import passport.session.ResultCallback;

/**
 * 结果回调的主线程包装类
 * @param <T> 返回结果
 */
public class MainThreadCallback<T> implements ResultCallback<T> {

    /** 回调 */
    public ResultCallback<T> callback;

    public MainThreadCallback(ResultCallback<T> cb) {
        this.callback = cb;
    }

    public static<T> MainThreadCallback<T> of(ResultCallback<T> callback) {
        return new MainThreadCallback<>(callback);
    }

    @Override
    public void onResult(int code, String message, T responseResult) {
        // A null wrapped callback drops the result silently.
        if (null == this.callback) {
            return ;
        }

        // The comparison is between loopers. A thread without a looper gets null here, so it also
        // takes the posting path.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // 当前线程不是UI线程，调度到UI线程
            new Handler(Looper.getMainLooper()).post(new UiDispatchTask(this, code, message, responseResult));
        } else {
            // 当前线程是UI线程
            try {
                callback.onResult(code, message, responseResult);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("BaiduGameSdkLog", "onCallback", e);
            }
        }
    }
}
