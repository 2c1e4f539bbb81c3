/*
 * Connects the Facebook SDK login to ThirdPartyLogin. startSignIn opens the Facebook login for the
 * public profile only. The answer arrives through this instance's CallbackManager and becomes
 * notifySuccess, notifyCancel or notifyFailure.
 */
package passport.session.thirdparty;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collections;

/**
 * Facebook sign-in. The activity result with requestCode goes to callbackManager, which hands
 * the answer to the listener of the latest login call.
 */
public class FacebookLogin extends ThirdPartyLogin {

    /**
     * The Facebook SDK's own request code; it identifies the activity result that belongs to
     * callbackManager.
     */
    public static final int requestCode = com.facebook.login.LoginManager.REQUEST_CODE;

    public final Activity activity;
    public final CallbackManager callbackManager;

    public FacebookLogin(Activity activity) {
        super(Provider.FACEBOOK);
        this.activity = activity;
        // Each instance gets a new manager, and registerCallback ties the listener below to it on
        // the SDK's shared LoginManager.
        this.callbackManager = CallbackManager.Factory.create();
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<AccessToken>() {
                    @Override
                    public void onSuccess(AccessToken token) {
                        // On success the base class receives the Facebook user id and the token
                        // text.
                        notifySuccess(token.getUserId(), token.getToken());
                    }

                    @Override
                    public void onCancel() {
                        notifyCancel("facebook login cancelled");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        notifyFailure(error.getMessage());
                    }
                });
    }

    @Override
    protected void startSignIn() {
        // Only the public_profile read permission is requested.
        com.facebook.login.LoginManager.getInstance()
                .logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
    }
}
