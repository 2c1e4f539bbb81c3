/*
 * Contract for performing an action, given a context and a response target.
 */
package app.ads;

import android.content.Context;

public interface ActionHandler {

    /**
     * 执行器
     */
    void handle(Context ctx, ResponseTarget responseTarget);
}
