/*
 * Runs LINE sign-in for one channel id on top of ThirdPartyLogin. startSignIn opens the LINE SDK's
 * login screen from the view's activity under REQUEST_CODE. The result intent, passed to
 * handleResult, is read back with the same SDK and becomes exactly one success, cancel or failure
 * notification from the base class. login must run first so the listener is set; the base class
 * drops an outcome that arrives with no listener.
 */
package passport.session.thirdparty;

import app.login.view.BaseView;

import android.content.Intent;

import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

/**
 * LINE sign-in for the given channel id. The view's activity starts the sign-in screen with
 * REQUEST_CODE; its result comes back through handleResult.
 */
public class LineLogin extends ThirdPartyLogin {

    /**
     * The request code startSignIn launches the sign-in screen under; compare it with a result's
     * request code to tell this sign-in's result apart.
     */
    public static final int REQUEST_CODE = 1339;

    public final BaseView view;
    public final String channelId;

    public LineLogin(BaseView view, String channelId) {
        super(Provider.LINE);
        this.view = view;
        this.channelId = channelId;
    }

    @Override
    protected void startSignIn() {
        view.getActivity().startActivityForResult(
                LineLoginApi.getLoginIntent(view.getActivity(), channelId), REQUEST_CODE);
    }

    public void handleResult(Intent data) {
        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        // Only SUCCESS carries a user id and access token. CANCEL and every other response code
        // pass on just the SDK's error message, so all other codes end in notifyFailure.
        switch (result.getResponseCode()) {
            case SUCCESS:
                notifySuccess(result.getUserId(), result.getAccessToken());
                break;
            case CANCEL:
                notifyCancel(result.getErrorMessage());
                break;
            default:
                notifyFailure(result.getErrorMessage());
                break;
        }
    }
}
