// Stand-in for the Facebook SDK's LoginManager: starts the provider's sign-in screen (an
// implicit intent) for a result and reads back the user id and token that screen returns.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** Request code of the sign-in screen. */
    public static final int REQUEST_CODE = 0xface;
    public static final String ACTION_SIGN_IN = "com.facebook.stub.SIGN_IN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The callback gets the AccessToken itself and no current token is stored here, while the
     * Facebook SDK hands a LoginResult and sets the current access token on success.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<AccessToken> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.getStringExtra(EXTRA_ERROR) != null) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else {
                    String userId = data.getStringExtra(EXTRA_USER_ID);
                    String token = data.getStringExtra(EXTRA_ACCESS_TOKEN);
                    if (userId == null || token == null) {
                        callback.onError(new FacebookException("no access token in the sign-in result"));
                    } else {
                        callback.onSuccess(new AccessToken(token, userId));
                    }
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
