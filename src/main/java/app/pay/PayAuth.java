/*
 * Makes sure the logged-in user has passed real-name checking. open answers at once from the login
 * state when it can; otherwise it shows a form that cannot be cancelled. Submitting the form sends
 * a RealNameRequest through the Dispatcher and stores the outcome on the shared user object, so a
 * later open can answer at once. The callback always receives null data; only the code and message
 * carry the result.
 */
package app.pay;

import app.ads.MainThreadCallback;
import app.dialog.BaseDialog;
import app.network.ApiConfig;
import app.network.Dispatcher;
import app.network.LoginConfig;
import app.pay.request.RealNameRequest;
import app.util.ApkChannelReader;
import passport.session.LoginManager;
import passport.session.LoginUser;
import passport.session.ResultCallback;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Real-name authentication of the logged-in user: a form for the name and the ID number, which the
 * server checks (RealNameRequest). The callback gets 0 once the user is verified (at once when the
 * login answer says so); no user, cancel or a refusal by the server give a non-zero code.
 */
public class PayAuth {

    public static final PayAuth instance = new PayAuth();

    public void open(Activity activity, final ResultCallback<PayOrderInfo> callback) {
        final LoginUser user = LoginManager.InstanceHolder.INSTANCE.getCurrentUser();
        // No logged-in user gives -1 at once, without showing a dialog.
        if (user == null) {
            callback.onResult(-1, "not logged in", null);
            return;
        }
        // Checks only the in-memory flag on the user object, with no server call.
        if (user.realNameVerified) {
            callback.onResult(0, "verified", null);
            return;
        }
        new AuthDialog(activity, user, callback).show();
    }

    public static class AuthDialog extends BaseDialog {
        public final LoginUser user;
        public final ResultCallback<PayOrderInfo> callback;
        public EditText nameInput;
        public EditText idInput;
        public View submitButton;

        public AuthDialog(Context context, LoginUser user, ResultCallback<PayOrderInfo> callback) {
            super(context);
            this.user = user;
            this.callback = callback;
            // Back and outside taps cannot dismiss the dialog, so the callback is reached only
            // through the two buttons.
            setCancelable(false);
        }

        @Override
        public View createContentView(LayoutInflater inflater) {
            // Layout and views are looked up by resource name at runtime. Both buttons use this
            // dialog as their click listener, and onClick tells them apart.
            View view = inflater.inflate(ApkChannelReader.getLayoutId(context, "bdp_dialog_real_name"), null);
            nameInput = (EditText) view.findViewById(ApkChannelReader.getViewId(context, "et_real_name"));
            idInput = (EditText) view.findViewById(ApkChannelReader.getViewId(context, "et_id_number"));
            submitButton = view.findViewById(ApkChannelReader.getViewId(context, "btn_submit"));
            submitButton.setOnClickListener(this);
            view.findViewById(ApkChannelReader.getViewId(context, "btn_cancel")).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            // The dialog is dismissed first for either button, before any result is reported.
            dismiss();
            // Any view other than submit counts as cancel and gets -1.
            if (v != submitButton) {
                callback.onResult(-1, "cancel", null);
                return;
            }
            RealNameRequest request = new RealNameRequest(context, ApiConfig.unionUrl, LoginConfig.SingletonHolder.instance);
            request.accessToken = user.credential;
            // Both values are only trimmed, not checked, so empty input is sent to the server as
            // it is.
            request.realName = nameInput.getText().toString().trim();
            request.idNumber = idInput.getText().toString().trim();
            Dispatcher.getInstance().execute(request, MainThreadCallback.of(new ResultCallback<Void>() {
                @Override
                public void onResult(int code, String msg, Void unused) {
                    // Set on the shared user object, so a refusal also resets the flag to false
                    // and the next open shows the form again.
                    user.realNameVerified = code == 0;
                    // The server's code and message are passed on unchanged.
                    callback.onResult(code, msg, null);
                }
            }));
        }
    }
}
