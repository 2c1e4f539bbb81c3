/*
 * Maps logout broadcast codes onto the owning activity: -1003 shows the invalid-passport toast and
 * closes, 0 closes without a toast, and any other code is ignored.
 */
package app.ads;

import passport.session.ResultCallback;

public class LogoutWatchCallback implements ResultCallback<Void> {
    public final BaseLogoutActivity owner;

    public LogoutWatchCallback(BaseLogoutActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(int code, String msg, Void value) {
        if (code == -1003) {
            BaseLogoutActivity.triggerLogout(this.owner);
        } else if (code == 0) {
            BaseLogoutActivity.finishOrNavigate(this.owner);
        }

    }
}
