package app.ads;

import com.baidu.game.unisdk.LoginActivity;

import app.util.ApkChannelReader;

public class LoginPromptTask implements Runnable {
    public final LoginActivity activity;

    public LoginPromptTask(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Reports code 0 with the "bdp_passport_login" text and a null extra through resultCallback.
        this.activity.resultCallback.onResult(0, this.activity.getString(ApkChannelReader.getStringId(this.activity, "bdp_passport_login")), null);
    }
}
