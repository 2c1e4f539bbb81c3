/*
 * Static entry points that forward login, logout, payment, log and exit-prompt calls to the shared
 * SdkFacade instance and translate its result codes for the caller's IResponse. init turns the
 * launch settings into a DomainInfo, publishes the settings as UniSDK.setting and starts the
 * instance. Each nested ResultCallback maps the instance's codes onto a smaller set, and
 * PayCallback holds a payment back until an upgrade dialog reports success. showExitDialog builds
 * the exit prompt, whose buttons are handled by the three click listener classes.
 */
package app.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.game.unisdk.IResponse;
import com.baidu.game.unisdk.UniSDK;

import app.ads.SdkFacade.SingletonHolder;
import app.network.SdkSettings;
import app.pay.PayOrderInfo;
import app.util.ApkChannelReader;
import app.sdk.diagnostics.CallbackMarker;
import app.util.PathUtil;
import passport.session.AccountExtra;
import passport.session.LoginStateListener;
import passport.session.ResultCallback;

import java.util.Hashtable;

public class PlatformFacade {
    /**
     * Bound to the main looper, so any runnable posted to it runs on the UI thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public PlatformFacade() {
    }

    /**
     * These four readers forward straight to the shared instance without caching, so each call
     * returns its current value.
     */
    public static String readChannelId(Context context) {
        return SingletonHolder.instance.getAccessToken(context);
    }

    public static String readAppId(Context context) {
        return SingletonHolder.instance.getUserId(context);
    }

    public static String readToken(Context context) {
        return SingletonHolder.instance.getSessionId(context);
    }

    public static boolean isFeatureEnabled(Context context) {
        return SingletonHolder.instance.isLoggedIn(context);
    }

    /**
     * The listener sees 0 on success and -50 for any other code, with the description and order
     * passed through.
     */
    public static void login(Activity activity, final IResponse<PayOrderInfo> listener) {
        SingletonHolder.instance.openAuthentication(activity, new LoginCallback(listener));
    }

    /**
     * Passes a LogoutCallback to the instance's login method; that callback narrows the result
     * codes for the listener.
     */
    public static void logout(Context context, final IResponse<Void> listener) {
        SingletonHolder.instance.login(context, new LogoutCallback(context, listener));
    }

    /**
     * With platformSwitch "0" and an account that has hasEmail set, an upgrade dialog (type 3) is
     * shown and true is returned at once; the payment runs later from PayCallback. Otherwise,
     * including when the account is null, the instance's pay result is returned directly.
     */
    public static boolean pay(Context context, PayOrderInfo order, String extra, final IResponse<PayOrderInfo> listener) {
        AccountExtra accountExtra = SingletonHolder.instance.getUserInfo(context);
        SdkSettings settings = SdkSettings.SingletonHolder.instance;
        // An empty switch value counts as "1"
        String switchConfig = !TextUtils.isEmpty(settings.platformSwitch) ? settings.platformSwitch : "1";
        if (switchConfig.equals("0") && accountExtra != null && accountExtra.hasEmail) {
            SingletonHolder.instance.showUpgradeDialog(context, new PayCallback(context, order, extra, listener), 3);
            return true;
        } else {
            return SingletonHolder.instance.pay(context, order, extra, new ResponseCallback(listener));
        }
    }

    public static void setLogEnabled(Context context, boolean enabled) {
        SingletonHolder.instance.setLogEnabled(context, enabled);
    }

    public static void init(Context context, LaunchParams config, ResultCallback<Void> callback) {
        StringBuilder builder = PathUtil.createBuilder("Version: ");
        // Logs the SDK version under the tag "OPlatform".
        Log.i("OPlatform", builder.append(SingletonHolder.instance.getSdkVersion()).toString());
        DomainInfo domain = new DomainInfo();
        domain.setTimestamp(config.getTimestamp());
        domain.setToken(config.getToken());
        domain.setUrl("90001");
        // equals is called on the constant, so a null release is accepted and selects the online
        // domain, as does any value other than DEBUG.
        if (LaunchParams.ReleaseType.DEBUG.equals(config.release))
            domain.domain = DomainInfo.DomainType.DOMAIN_DEBUG;
        else
            domain.domain = DomainInfo.DomainType.DOMAIN_ONLINE;
        // Only PORTRAIT yields login type 1; landscape or a null orientation yields 0.
        if (LaunchParams.OrientationType.PORTRAIT.equals(config.orientation)) {
            domain.setLoginType(1);
        } else {
            domain.setLoginType(0);
        }
        // The settings stay readable through UniSDK.getSetting() (the login screen reads environment).
        UniSDK.setting = config;
        SingletonHolder.instance.init(context, domain, callback);
        SingletonHolder.instance.setPayListener(new TrackingListener() {
            public void onTrack(int event, String url) {
                Hashtable<String, String> params = new Hashtable<>();
                params.put("act", String.valueOf(event));
                params.put("url", url);
            }
        });
    }

    /**
     * Close and cancel only dismiss the dialog; exit dismisses it and then calls callback.onExit
     * if the callback is non-null.
     */
    public static void showExitDialog(final Activity activity, final ExitCallback callback, boolean showClose) {
        DialogCallback listener = new ExitDialogCallback(callback);
        Dialog dialog = new Dialog(activity, ApkChannelReader.getStyleId(activity, "bd_dialog_style_new"));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(ApkChannelReader.getLayoutId(activity, "bd_dialog_back_default"));
        TextView tvCancel = (TextView) dialog.findViewById(ApkChannelReader.getViewId(activity, "bd_tv_cancel"));
        TextView tvExit = (TextView) dialog.findViewById(ApkChannelReader.getViewId(activity, "bd_tv_exit"));
        ImageView ivClose = (ImageView) dialog.findViewById(ApkChannelReader.getViewId(activity, "bd_iv_back_close"));
        // showClose only toggles the close icon; the cancel text is visible in both branches.
        if(showClose){
            ivClose.setVisibility(View.VISIBLE);
            tvCancel.setVisibility(View.VISIBLE);
        }else {
            ivClose.setVisibility(View.GONE);
            tvCancel.setVisibility(View.VISIBLE);
        }
        ivClose.setOnClickListener(new CloseClickListener(dialog));
        tvCancel.setOnClickListener(new CancelClickListener(dialog));
        tvExit.setOnClickListener(new ConfirmClickListener(dialog, listener));
        // If the activity is finishing, the dialog is never shown, so no button can fire and the
        // callback is not called.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Marker with no methods; ConfirmClickListener casts it to ExitDialogCallback to reach the
     * exit callback.
     */
    public interface DialogCallback extends CallbackMarker {
    }

    // Carries the exit callback to the confirm button of the exit dialog.
    static class ExitDialogCallback implements DialogCallback {
        final ExitCallback exitCallback;

        ExitDialogCallback(ExitCallback exitCallback) {
            this.exitCallback = exitCallback;
        }
    }

    /**
     * extra must be a PayOrderInfo or null, or the cast throws; a null response drops the result.
     */
    public static class LoginCallback implements ResultCallback {
        public IResponse<PayOrderInfo> response;

        public LoginCallback(IResponse<PayOrderInfo> response) {
            this.response = response;
        }

        @Override
        public void onResult(int resultCode, String desc, Object extra) {
            PayOrderInfo orderInfo = (PayOrderInfo) extra;
            if (this.response != null) {
                if (resultCode != 0) {
                    this.response.onResponse(-50, desc, orderInfo);
                } else {
                    this.response.onResponse(0, desc, orderInfo);
                }
            }

        }
    }

    /**
     * Receives account changes once setRegistered(true) installs it on the shared instance;
     * setRegistered(false) sets the instance's account listener to null.
     */
    public static class LoginSession implements ResponseTarget, LoginStateListener {
        public ActionHandler listener;
        public Context context;

        public LoginSession(Context context, ActionHandler listener) {
            this.context = context;
            this.listener = listener;
        }

        public void setRegistered(boolean registered) {
            if (registered) {
                SingletonHolder.instance.setAccountListener(this);
            } else {
                SingletonHolder.instance.setAccountListener(null);
            }

        }

        /**
         * Logs out through the shared instance, using the context given at construction.
         */
        public void handleLogout() {
            SingletonHolder.instance.logout(context);
        }

        public String getChannelCode() {
            return "91";
        }
    }

    /**
     * The context argument is not kept. Codes 0, -1002 and -1001 become 0, -20 and -21; any other
     * code reaches no one.
     */
    public static class LogoutCallback implements ResultCallback {
        public IResponse<Void> response;

        public LogoutCallback(Context context, IResponse<Void> response) {
            this.response = response;
        }

        @Override
        public void onResult(int resultCode, String desc, Object extraData) {
            Void value = (Void) extraData;
            if (resultCode == 0) {
                if (this.response != null) {
                    this.response.onResponse(0, desc, null);
                }
            } else if (resultCode == -1002) {
                if (this.response != null) {
                    this.response.onResponse(-20, desc, null);
                }
            } else if (resultCode == -1001 && this.response != null) {
                this.response.onResponse(-21, desc, null);
            }

        }
    }

    /**
     * Payment codes: -3002 becomes -31, -3001 becomes -30, 0 stays 0, and every other code becomes
     * -32, so -3003 gives -32.
     */
    public static class ResponseCallback implements ResultCallback {
        public IResponse<PayOrderInfo> response;

        public ResponseCallback(IResponse<PayOrderInfo> response) {
            this.response = response;
        }

        @Override
        public void onResult(int resultCode, String desc, Object extra) {
            PayOrderInfo orderInfo = (PayOrderInfo) extra;
            if (this.response != null) {
                switch (resultCode) {
                    case -3002:
                        this.response.onResponse(-31, desc, orderInfo);
                        break;
                    case -3001:
                        this.response.onResponse(-30, desc, orderInfo);
                        break;
                    case 0:
                        this.response.onResponse(0, desc, orderInfo);
                        break;
                    default:
                        this.response.onResponse(-32, desc, orderInfo);
                }
            }

        }

        /**
         * Factory equivalent to the constructor, used by PayCallback for the held-back payment.
         */
        public static ResponseCallback wrap(IResponse<PayOrderInfo> response) {
            return new ResponseCallback(response);
        }
    }

    /**
     * Keeps the order and extra so the payment can run after the upgrade dialog. Code 0 starts the
     * payment with a ResponseCallback and discards its boolean result; any other code reports -30
     * with the stored order.
     */
    public static class PayCallback implements ResultCallback {
        public IResponse<PayOrderInfo> response;
        public Context context;
        public PayOrderInfo order;
        public String extra;

        public PayCallback(Context context, PayOrderInfo order, String extra, IResponse<PayOrderInfo> response) {
            this.context = context;
            this.order = order;
            this.extra = extra;
            this.response = response;
        }

        @Override
        public void onResult(int resultCode, String desc, Object extraData) {
            Void value = (Void) extraData;
            if (resultCode == 0) {
                SingletonHolder.instance.pay(this.context, this.order, this.extra, ResponseCallback.wrap(this.response));
            } else if (this.response != null) {
                this.response.onResponse(-30, desc, this.order);
            }

        }
    }
}
