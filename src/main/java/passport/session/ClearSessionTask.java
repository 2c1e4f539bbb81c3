/*
 * Clears the Dispatcher entry pending under CLEAR_SESSION_KEY when one exists, and otherwise does
 * nothing.
 */
package passport.session;

import app.network.Dispatcher;

import android.content.Context;

public final class ClearSessionTask implements Runnable{

    public final Context context;

    public ClearSessionTask(Context context) {
        this.context = context;
    }

    public void run() {
        if(Dispatcher.hasPending(context, Dispatcher.CLEAR_SESSION_KEY)){
            Dispatcher.clearPending(context, Dispatcher.CLEAR_SESSION_KEY);
        }
    }
}
