/*
 * Starts Google sign-in from the view's activity and turns the returned intent into a success
 * carrying the account id and id token, a cancel, or a failure.
 */
package passport.session.thirdparty;

import app.login.view.BaseView;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;

/**
 * Google sign-in for the given server client id. The view's activity starts the sign-in screen
 * with REQUEST_CODE; its result comes back through handleResult.
 */
public class GoogleLogin extends ThirdPartyLogin {

    /**
     * The activity result with this code is the one to pass to handleResult.
     */
    public static final int REQUEST_CODE = 1337;

    public final BaseView view;
    public final String clientId;

    public GoogleLogin(BaseView view, String clientId) {
        super(Provider.GOOGLE);
        this.view = view;
        this.clientId = clientId;
    }

    @Override
    protected void startSignIn() {
        view.getActivity().startActivityForResult(
                GoogleSignIn.getSignInIntent(view.getActivity(), clientId), REQUEST_CODE);
    }

    public void handleResult(Intent data) {
        try {
            // Reading the account throws ApiException when sign-in did not succeed; on success the
            // id and id token go to the base class.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data);
            notifySuccess(account.getId(), account.getIdToken());
        } catch (ApiException e) {
            // A user cancel is reported separately from other errors; every other status becomes a
            // failure with the exception's message.
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                notifyCancel(e.getMessage());
            } else {
                notifyFailure(e.getMessage());
            }
        }
    }
}
