/*
 * Generic callback carrying a code, a message and a typed result.
 */
package passport.session;

public interface ResultCallback<T> {
    public void onResult(int code, String msg, T t);
}
