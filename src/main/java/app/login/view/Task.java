/*
 * Forwards onResult only while canceled is false and a callback was given. canceled is volatile,
 * so a flag set on the UI thread is seen by the thread delivering the result.
 */
package app.login.view;

import passport.session.ResultCallback;

/**
 * A result callback that a view or view stack can cancel: once canceled is set (the view is
 * destroyed or the stack finished), a result that arrives later is dropped.
 */
public class Task<T> implements ResultCallback<T> {
    public volatile boolean canceled;
    public final ResultCallback<T> callback;

    public Task(ResultCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(int code, String msg, T t) {
        if (!canceled && callback != null) {
            callback.onResult(code, msg, t);
        }
    }
}
