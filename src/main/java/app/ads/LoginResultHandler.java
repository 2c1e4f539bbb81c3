/*
 * Picks the next login step from a stored Passport. With a valid token, it auto-logs in only when
 * the network is connected and the intent allows it; in every other case it shows the login select
 * screen. The result code and text are ignored.
 */
package app.ads;

import com.baidu.game.unisdk.LoginActivity;

import app.sdk.diagnostics.ThreadPools;
import passport.session.Passport;
import passport.session.ResultCallback;

public class LoginResultHandler implements ResultCallback {
    public final LoginActivity activity;

    public LoginResultHandler(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int resultCode, String desc, Object extra) {
        Passport passport = (Passport) extra;

        if (passport != null && passport.hasValidToken()) {
            boolean connected = ThreadPools.isConnected(this.activity.appContext);
            // The extra defaults to true when absent.
            boolean autoLogin = this.activity.getIntent().getBooleanExtra("bundle_key_autologin", true);
            if (autoLogin && connected) {
                LoginActivity.getAutoLogin(this.activity).autoLogin(passport);
            } else {
                // Every other case takes LoginActivity.showLoginSelect.
                LoginActivity.showLoginSelect(this.activity);
            }
        } else {
            LoginActivity.showLoginSelect(this.activity);
        }

    }
}
