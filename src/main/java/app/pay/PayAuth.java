package app.pay;

import app.ads.MainThreadCallback;
import app.dialog.BaseDialog;
import app.network.ApiConfig;
import app.network.Dispatcher;
import app.network.LoginConfig;
import app.pay.request.RealNameRequest;
import app.sdk.diagnostics.ThreadPools;
import app.util.ApkChannelReader;
import passport.session.LoginManager;
import passport.session.LoginUser;
import passport.session.ResultCallback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Real-name authentication of the logged-in user: a form for the name and the 18-character ID
 * number, checked on the device (GB 11643 check character) and then by the server. The callback
 * gets 0 once the user is verified (at once when the server verified the user before), or -1 when
 * no user is logged in or the user cancels; a rejection by the server keeps the form open.
 */
public class PayAuth {

    public static final PayAuth instance = new PayAuth();

    public static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    public static final String ID_CHECK_CHARS = "10X98765432";

    public void open(Activity activity, final ResultCallback<PayOrderInfo> callback) {
        final LoginUser user = LoginManager.InstanceHolder.INSTANCE.getCurrentUser();
        if (user == null) {
            callback.onResult(-1, "not logged in", null);
            return;
        }
        final SharedPreferences prefs = activity.getSharedPreferences("bdp_pref", Context.MODE_PRIVATE);
        final String verifiedKey = "real_name_verified_" + user.userId;
        if (prefs.getBoolean(verifiedKey, false)) {
            callback.onResult(0, "verified", null);
            return;
        }
        new AuthDialog(activity, callback, prefs, verifiedKey).show();
    }

    /**
     * True for 17 digits followed by the check character that GB 11643 computes from them.
     */
    public static boolean isValidIdNumber(String id) {
        if (id == null || id.length() != 18) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char ch = id.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
            sum += (ch - '0') * ID_WEIGHTS[i];
        }
        return Character.toUpperCase(id.charAt(17)) == ID_CHECK_CHARS.charAt(sum % 11);
    }

    public static class AuthDialog extends BaseDialog {
        public final ResultCallback<PayOrderInfo> callback;
        public final SharedPreferences prefs;
        public final String verifiedKey;
        public EditText nameInput;
        public EditText idInput;
        public View submitButton;
        public boolean finished;

        public AuthDialog(Context context, ResultCallback<PayOrderInfo> callback, SharedPreferences prefs, String verifiedKey) {
            super(context);
            this.callback = callback;
            this.prefs = prefs;
            this.verifiedKey = verifiedKey;
            setCancelable(false);
        }

        @Override
        public View createContentView(LayoutInflater inflater) {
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
            if (v != submitButton) {
                finish(-1, "cancel");
                return;
            }
            String name = nameInput.getText().toString().trim();
            String idNumber = idInput.getText().toString().trim();
            if (TextUtils.isEmpty(name) || !isValidIdNumber(idNumber)) {
                ThreadPools.showToast(context, context.getString(ApkChannelReader.getStringId(context, "bdp_real_name_invalid")));
                return;
            }
            submitButton.setEnabled(false);
            RealNameRequest request = new RealNameRequest(context, ApiConfig.unionUrl, LoginConfig.SingletonHolder.instance);
            request.accessToken = LoginManager.InstanceHolder.INSTANCE.getCredential();
            request.realName = name;
            request.idNumber = idNumber.toUpperCase();
            Dispatcher.getInstance().execute(request, MainThreadCallback.of(new ResultCallback<Void>() {
                @Override
                public void onResult(int code, String msg, Void unused) {
                    if (code == 0) {
                        prefs.edit().putBoolean(verifiedKey, true).apply();
                        finish(0, msg);
                    } else {
                        // The server refused the data: the user may correct it and try again.
                        submitButton.setEnabled(true);
                        ThreadPools.showToast(context, TextUtils.isEmpty(msg)
                                ? context.getString(ApkChannelReader.getStringId(context, "bdp_real_name_invalid")) : msg);
                    }
                }
            }));
        }

        public void finish(int code, String msg) {
            if (finished) {
                return;
            }
            finished = true;
            dismiss();
            callback.onResult(code, msg, null);
        }
    }
}
