/*
 * Base activity that closes itself when a logout broadcast arrives. onCreate pairs a
 * LogoutReceiver with a LogoutWatchCallback and activates it. setLogoutReceiverActive registers
 * the receiver on the application context the first time it is activated, then adds the callback
 * to the receiver's list. When the receiver fires, the callback calls triggerLogout or
 * finishOrNavigate, which close the whole navigator stack when getNavigator returns one, or only
 * this activity otherwise. The registration is removed in onPause when the activity is finishing,
 * and again in onDestroy.
 */
package app.ads;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.baidu.game.unisdk.LoginActivity;

import app.login.view.ViewStack;
import app.util.ApkChannelReader;
import app.sdk.diagnostics.ThreadPools;
import passport.session.ResultCallback;

import java.util.ArrayList;

public abstract class BaseLogoutActivity extends BaseActivity {
    public ResultCallback<Void> callback;
    public LogoutReceiver receiver;

    public static void triggerLogout(BaseLogoutActivity activity) {
        activity.handleLogout();
    }

    /**
     * Deactivates first, then unregisters only if the list exists, because a null list means the
     * receiver was never registered. Nulling receiver makes a second call, such as onPause
     * followed by onDestroy, do nothing.
     */
    public final void unregisterLogoutReceiver() {
        this.setLogoutReceiverActive(false);
        if (this.receiver != null) {
            if (this.receiver.callbacks != null) {
                this.receiver.callbacks.clear();
                this.receiver.callbacks = null;
                this.receiver.context.unregisterReceiver(this.receiver);
            }

            this.receiver = null;
        }

    }

    public final void handleLogout() {
        Log.i("GameService", "LoginWatchActivity onDispatchLogout");
        ThreadPools.showToastRes(this, ApkChannelReader.getStringId(this, "bdp_passport_invalid_passport"));
        if (this.getNavigator() != null) {
            this.getNavigator().finishAll();
        } else {
            this.finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login screen itself does not watch for logout broadcasts
        if (!this.getClass().getSimpleName().equals(LoginActivity.class.getSimpleName())) {
            // The check compares simple names only, so any class with that simple name in any
            // package gets no receiver, and the activation below then does nothing.
            this.receiver = new LogoutReceiver(this);
            this.callback = new LogoutWatchCallback(this);
        }

        this.setLogoutReceiverActive(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterLogoutReceiver();
    }

    public abstract ViewStack getNavigator();

    @Override
    public void onPause() {
        super.onPause();
        if (this.isFinishing()) {
            this.unregisterLogoutReceiver();
        }

    }

    public static void finishOrNavigate(BaseLogoutActivity activity) {
        if (activity.getNavigator() != null) {
            activity.getNavigator().finishAll();
        } else {
            activity.finish();
        }

    }

    /**
     * The list doubles as the registration flag: it is created together with the single
     * registerReceiver call, so later activations only add the callback.
     */
    public final void setLogoutReceiverActive(boolean active) {
        if (this.receiver != null && this.callback != null) {
            if (active) {
                if (this.receiver.callbacks == null) {
                    this.receiver.callbacks = new ArrayList<>(1);
                    IntentFilter filter = new IntentFilter("com.baidu.platformsdk.intent.login");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        this.receiver.context.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        this.receiver.context.registerReceiver(this.receiver, filter);
                    }
                }

                this.receiver.callbacks.add(this.callback);
            } else if (this.receiver.callbacks != null) {
                this.receiver.callbacks.remove(this.callback);
            }

        }
    }
}
