/*
 * Runs the whole login flow in one activity, whose views sit on a ViewStack inside a bare
 * FrameLayout. onCreate takes one of two entries. The weak-line path posts a LoginPromptTask, and
 * the normal path hands the stored passport to LoginResultHandler. AutoLogin sends the saved token
 * through a Task whose callback either reports success to resultCallback or falls back to the
 * selection view. Back presses and activity results go to the topmost view first.
 */
package com.baidu.game.unisdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import app.ads.BaseLogoutActivity;
import app.ads.LaunchParams;
import app.ads.LoginPromptTask;
import app.ads.LoginResultHandler;
import app.login.view.LoadingDialog;
import app.login.view.LoginSelectView;
import app.login.view.Task;
import app.login.view.ViewStack;
import app.sdk.diagnostics.ThreadPools;
import app.util.ApkChannelReader;
import passport.session.LoginManager;
import passport.session.Passport;
import passport.session.ResultCallback;

/**
 * Login screen. It first tries the saved passport (LoginResultHandler): with a valid one, a
 * connection and auto-login allowed it logs in with it, otherwise it shows LoginSelectView. In a
 * weak-line environment it logs in offline at once. The outcome goes back to the caller through
 * the intent_key_callback_* extras (ViewStack.setResult).
 */
public class LoginActivity extends BaseLogoutActivity {

    /** Passport auto-logins tried since the last init (SdkCore.init resets it). */
    public static int autoLoginCount;

    /** Application context. */
    public Context appContext;

    /** Reports the outcome to the caller and closes the screen. */
    public ResultCallback<Object> resultCallback;

    /**
     * Holds this screen's views and the result channel back to the caller; created in onCreate
     * before either login path starts.
     */
    public ViewStack viewStack;
    public AutoLogin autoLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for string lookups, toasts and the passport store, since
        // it outlives this activity.
        appContext = getApplicationContext();
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        // The stack, the auto-login and the result callback must exist before the branches below,
        // because both branches hand this activity to helpers that run later.
        viewStack = new ViewStack(this, container);
        autoLogin = new AutoLogin();
        resultCallback = new ResultCallback<Object>() {
            @Override
            public void onResult(int code, String msg, Object extra) {
                // Only the code and the message travel on; the extra is always dropped here.
                viewStack.setResult(code, msg, null);
            }
        };

        LaunchParams setting = UniSDK.getSetting();
        // A null setting takes the normal passport path.
        if (setting != null && setting.environment == LaunchParams.EnvironmentType.WEAK_LINE) {
            ApkChannelReader.prepareWeakLineLogin(appContext);
            // The prompt runs 600 ms later on the main thread, so it starts only after onCreate
            // has returned.
            new Handler(Looper.getMainLooper()).postDelayed(new LoginPromptTask(this), 600L);
            // Returning here keeps the saved passport from being tried in this mode.
            return;
        }
        // Whatever LoginManager returns as the stored passport goes to the handler as a code-0
        // result.
        new LoginResultHandler(this).onResult(0, null, LoginManager.InstanceHolder.INSTANCE.getPassport(appContext));
    }

    /** Shows the login method selection. */
    public static void showLoginSelect(LoginActivity activity) {
        activity.viewStack.push(new LoginSelectView(activity.viewStack, "0"), null);
    }

    /**
     * Static accessor, so code that holds only the activity can reach its AutoLogin instance.
     */
    public static AutoLogin getAutoLogin(LoginActivity activity) {
        return activity.autoLogin;
    }

    @Override
    public ViewStack getNavigator() {
        return viewStack;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the topmost view's controller gets the result; with an empty stack the result is
        // dropped.
        int size = viewStack.entries.size();
        if (size > 0) {
            viewStack.entries.get(size - 1).controller.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back goes through the views; once none is left the login counts as cancelled (-1002).
     */
    @Override
    public void onBackPressed() {
        // The cancel text comes from the bdp_passport_login_cancel string resource, looked up by
        // name.
        if (!viewStack.handleBack()) {
            viewStack.setResult(-1002,
                    getString(ApkChannelReader.getStringId(this, "bdp_passport_login_cancel")), null);
        }
    }

    /**
     * Logs in with a saved passport. Success closes the screen with code 0; a failure shows its
     * message and the login selection. A passport the server rejects (a positive code) is
     * invalidated so it is not tried again.
     */
    public class AutoLogin {
        public void autoLogin(final Passport passport) {
            // Counted before the request is sent, so every attempt adds one, whether it fails or
            // not.
            autoLoginCount++;
            final LoadingDialog loading = new LoadingDialog(LoginActivity.this);
            loading.showMessage(getString(ApkChannelReader.getStringId(appContext, "bdp_dialog_loading_login")));
            JSONObject params = new JSONObject();
            // The server gets the saved token's uid, sign and login type under these keys; a
            // failed put leaves its key out and the request is still sent.
            try {
                params.put("UID", passport.token.uid);
                params.put("LoginSign", passport.token.sign);
                params.put("LoginType", passport.token.loginType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Task<Object> task = new Task<Object>(new ResultCallback<Object>() {
                @Override
                public void onResult(int code, String msg, Object extra) {
                    // The loading dialog closes first, on every outcome.
                    loading.close();
                    if (code == 0) {
                        // Success reports code 0 with the localized login text through
                        // resultCallback, which sets the screen's result.
                        resultCallback.onResult(0, getString(ApkChannelReader.getStringId(appContext, "bdp_passport_login")), null);
                    } else {
                        // Only positive codes touch the stored token, calling refreshSignTime with
                        // the current time in ms; negative codes leave it as it is.
                        if (code > 0) {
                            LoginManager.InstanceHolder.INSTANCE.passportStore.refreshSignTime(appContext, passport.token,
                                    System.currentTimeMillis());
                        }
                        ThreadPools.showToast(appContext, msg);
                        showLoginSelect(LoginActivity.this);
                    }
                }
            });
            // Registered with the view stack's task list before the request goes out.
            viewStack.tasks.add(task);
            // 63 is passed to sendLogin as it stands; the answer arrives in the Task's callback
            // above.
            ApkChannelReader.sendLogin(appContext, 63, params, task);
        }
    }
}
