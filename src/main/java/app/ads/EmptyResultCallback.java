/*
 * Stateless ResultCallback<Void> whose onResult body is empty, for places needing a callback.
 */
package app.ads;

import passport.session.ResultCallback;

// Ignores every result.
public class EmptyResultCallback implements ResultCallback<Void> {

    @Override
    public void onResult(int code, String msg, Void value) {

    }

}
