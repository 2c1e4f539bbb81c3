// Stand-in for Google Sign-In: builds the intent of the provider's sign-in screen and reads
// the account (user id and id token) from the result that screen returns.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.stub.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_STATUS = "status";

    public static Intent getSignInIntent(Context context, String serverClientId) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra(EXTRA_SERVER_CLIENT_ID, serverClientId);
        return intent;
    }

    /**
     * No result data means the user left the screen: SIGN_IN_CANCELLED. A result carrying a
     * status, or lacking the id or token, fails with that status.
     */
    public static GoogleSignInAccount getSignedInAccountFromIntent(Intent data) throws ApiException {
        if (data == null) {
            throw new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "sign-in cancelled");
        }
        int status = data.getIntExtra(EXTRA_STATUS, 0);
        if (status != 0) {
            throw new ApiException(status, "sign-in failed");
        }
        String id = data.getStringExtra(EXTRA_ID);
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        if (id == null || idToken == null) {
            throw new ApiException(GoogleSignInStatusCodes.SIGN_IN_FAILED, "no account in the sign-in result");
        }
        return new GoogleSignInAccount(id, idToken);
    }
}
