/*
 * Presents the account login choice: up to four third-party icons built from the comma-separated
 * platform codes in SdkSettings, a guest button, and links to the service and privacy pages. The
 * guest button runs a fast-login request task. An icon click hands its provider's client to
 * doLogin, which passes the returned user id and token to ApkChannelReader.thirdPartyLogin with
 * loginCallback. Success, as well as a provider failure or cancel, ends the flow through
 * setResult, which closes the whole ViewStack; other server codes show a toast, a confirm dialog
 * or a captcha. Activity results come back through handleActivityResult to the client whose
 * request code matches.
 */
package app.login.view;

import app.ads.LaunchParams;
import app.dialog.captcha.CaptchaDialog;
import app.network.ApiConfig;
import app.network.ApiRequest;
import app.network.LoginConfig;
import app.network.SdkSettings;
import app.sdk.diagnostics.AppContext;
import app.sdk.diagnostics.ThreadPools;
import app.task.LoginRequestTask;
import app.task.TaskRunner;
import app.util.ApkChannelReader;
import passport.session.ResultCallback;
import passport.session.confirm.ConfirmListener;
import app.login.task.FastLoginTask;
import passport.session.thirdparty.FacebookLogin;
import passport.session.thirdparty.GoogleLogin;
import passport.session.thirdparty.LineLogin;
import passport.session.thirdparty.ThirdPartyListener;
import passport.session.thirdparty.ThirdPartyLogin;
import passport.session.thirdparty.ThirdPartyToken;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.game.unisdk.UniSDK;

import org.json.JSONObject;

/**
 * 账号登录方式选择页(三方、游客)
 */
public class LoginSelectView extends BaseResultView {

    public LoginSelectView(ViewStack stack, String type) {
        super(stack);
        type.equals("0");
    }

    @Override
    public View createView(Activity activity) {
        // baseView is set here, and doLogin, loginCallback and onViewCreated all go through it, so
        // they depend on createView running first, which ViewStack.push ensures.
        baseView = this;
        // Layout and view ids are looked up by resource name at runtime through ApkChannelReader.
        View view = LayoutInflater.from(activity).inflate(
                ApkChannelReader.getLayoutId(activity, "bdp_view_select_account_login"),
                null
        );
        thirdPartyOne = view.findViewById(ApkChannelReader.getViewId(activity, "iv_third_party_one"));
        thirdPartyTwo = view.findViewById(ApkChannelReader.getViewId(activity, "iv_third_party_two"));
        thirdPartyThree = view.findViewById(ApkChannelReader.getViewId(activity, "iv_third_party_three"));
        thirdPartyFour = view.findViewById(ApkChannelReader.getViewId(activity, "iv_third_party_four"));
        guestButton = view.findViewById(ApkChannelReader.getViewId(activity, "login_btn_guest"));
        serviceText = view.findViewById(ApkChannelReader.getViewId(activity, "tv_service"));
        privacyText = view.findViewById(ApkChannelReader.getViewId(activity, "tv_privacy"));
        dividerLayout = view.findViewById(ApkChannelReader.getViewId(activity, "login_divider"));
        // Reports a login-start event each time this screen's view is built.
        AppContext.getInstance(getActivity()).reportEvent("bd_sdk_login_start");
        return view;
    }

    @Override
    public void onViewCreated(final Activity activity, View view) {
        String platforms = SdkSettings.SingletonHolder.instance.platforms;
        // With no platform list it logs and returns before any click listener is set, so the
        // icons, the guest button and the page links do nothing.
        if (platforms == null || platforms.length() == 0) {
            Log.e("LoginSelectVc", "develop environment error: make sure that option is valid");
            return;
        }
        if (!TextUtils.isEmpty(platforms)) {
            // Example: "0,3,4,5,6" skips 0 and fills slot 1 with Facebook, slot 2 with Google and
            // slot 3 with Line. Code 6 takes slot 4 with the apple icon but a GOOGLE tag.
            String[] array = platforms.split(",");
            int index = 0;
            for (int i = 0; i < array.length; i++) {
                // Only four icon slots exist, so any codes after the fourth accepted one are
                // ignored.
                if (index >= 4) {
                    break;
                }
                // 排除默认登录类型
                if ("0".equals(array[i])
                        || "1".equals(array[i])
                        || "2".equals(array[i])) {
                    continue;
                }
                // parseProvider knows only 3, 4 and 5 and turns every other code into GOOGLE, so
                // such a code also builds a Google client, and a click on its slot uses
                // googleClient.
                final ThirdPartyLogin.Provider provider = parseProvider(array[i]);
                // Facebook needs no settings value; Google and Line need an id from SdkSettings.
                if (ThirdPartyLogin.Provider.FACEBOOK == provider) {
                    facebookClient = new FacebookLogin(baseView.getActivity());
                } else if (ThirdPartyLogin.Provider.GOOGLE == provider) {
                    // An empty sessionKey leaves googleClient unset, so a later Google click ends
                    // in the init-error toast in doLogin.
                    googleClientId = SdkSettings.SingletonHolder.instance.sessionKey;
                    if (TextUtils.isEmpty(googleClientId)) {
                        Log.e("LoginSelectVc", "Google LoginClient init failed! Please check your option");
                    } else {
                        googleClient = new GoogleLogin(baseView, googleClientId);
                    }
                } else if (ThirdPartyLogin.Provider.LINE == provider) {
                    // Line follows the same rule, using channelId.
                    lineChannelId = SdkSettings.SingletonHolder.instance.channelId;
                    if (TextUtils.isEmpty(lineChannelId)) {
                        Log.e("LoginSelectVc", "Line LoginClient init failed! Please check your option");
                    } else {
                        lineClient = new LineLogin(baseView, lineChannelId);
                    }
                }
                // Incremented before the slot lookup, so slots are numbered 1 to 4 as
                // getThirdPartyIcon expects; a provider whose client failed to build still takes a
                // slot.
                index++;
                ImageView iconView = getThirdPartyIcon(index);
                String code = array[i];
                Context context = baseView.getAppContext();
                Drawable drawable;
                try {
                    // The icon follows the raw code, not the parsed provider; unknown codes and
                    // any lookup exception fall back to ic_google.
                    switch (code) {
                        case "3":
                            int iconId = ApkChannelReader.getDrawableId(context,"ic_fb");
                            drawable = context.getResources().getDrawable(iconId);
                            break;
                        case "4":
                            iconId = ApkChannelReader.getDrawableId(context,"ic_google");
                            drawable = context.getResources().getDrawable(iconId);
                            break;
                        case "5":
                            iconId = ApkChannelReader.getDrawableId(context,"ic_line");
                            drawable = context.getResources().getDrawable(iconId);
                            break;
                        case "6":
                            iconId = ApkChannelReader.getDrawableId(context,"ic_apple");
                            drawable = context.getResources().getDrawable(iconId);
                            break;
                        case "7":
                            iconId = ApkChannelReader.getDrawableId(context,"ic_twitter");
                            drawable = context.getResources().getDrawable(iconId);
                            break;
                        case "8":
                            iconId = ApkChannelReader.getDrawableId(context,"ic_weixin");
                            drawable = context.getResources().getDrawable(iconId);
                            break;
                        case "9":
                            iconId = ApkChannelReader.getDrawableId(context,"ic_qq");
                            drawable = context.getResources().getDrawable(iconId);
                            break;
                        case "10":
                            iconId = ApkChannelReader.getDrawableId(context,"ic_weibo");
                            drawable = context.getResources().getDrawable(iconId);
                            break;

                        default:
                            iconId = ApkChannelReader.getDrawableId(context,"ic_google");
                            drawable = context.getResources().getDrawable(iconId);
                            break;
                    }
                } catch (Exception e) {
                    int iconId = ApkChannelReader.getDrawableId(context,"ic_google");
                    drawable = context.getResources().getDrawable(iconId);
                }

                iconView.setImageDrawable(drawable);
                // The tag carries the provider into onThirdPartyClick; this second
                // getThirdPartyIcon call returns the same slot again.
                getThirdPartyIcon(index).setTag(parseProvider(array[i]));
            }
            // The divider is shown only when at least one slot was filled.
            if (index > 0) {
                dividerLayout.setVisibility(View.VISIBLE);
            }
        }

        // One listener serves all four slots; slots that are never filled keep the layout's
        // visibility and a null tag.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginSelectView.this.onThirdPartyClick(view);
            }
        };
        thirdPartyOne.setOnClickListener(clickListener);
        thirdPartyTwo.setOnClickListener(clickListener);
        thirdPartyThree.setOnClickListener(clickListener);
        thirdPartyFour.setOnClickListener(clickListener);
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLogin();
            }
        });

        serviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 opens the service page and 1 opens the privacy page; see showPrivacyDialog.
                showPrivacyDialog(0);
            }
        });
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrivacyDialog(1);
            }
        });
    }

    public final void startLogin() {
        // In the weak-line environment no request is sent. After local preparation, success is
        // reported from the main thread 600 ms later, and no loading dialog is shown.
        if (UniSDK.getSetting() != null
                && UniSDK.getSetting().environment == LaunchParams.EnvironmentType.WEAK_LINE) {
            ApkChannelReader.prepareWeakLineLogin(getAppContext());
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(
                            0,
                            getAppContext().getString(
                                    ApkChannelReader.getStringId(getAppContext(), "bdp_passport_login")
                            ),
                            null
                    );
                }
            }, 600L);
            return;
        }
        // The loading dialog shown here is closed by the callback on both success and failure.
        showLoading(ApkChannelReader.getStringId(getAppContext(), "bdp_dialog_loading_login"));
        Context context = this.getAppContext();
        ResultCallback callback = new ResultCallback<Object>() {
            @Override
            public void onResult(int code, String msg, Object extraData) {
                dismissLoading();
                Context context = getAppContext();
                if (code == 0) {    // 登录成功
                    setResult(
                            0,
                            context.getString(
                                    ApkChannelReader.getStringId(context, "bdp_passport_login")
                            ),
                            null
                    );
                } else {    // 登录失败
                    // On failure this screen stays open and the returned message is shown.
                    ThreadPools.showToast(getAppContext(), msg);
                }
            }
        };
        // Fast-login request built from the union URL and the login config; mode and act are set
        // before it is wrapped in a LoginRequestTask with callback.
        ApiRequest request = new FastLoginTask(
                context,
                ApiConfig.unionUrl,
                LoginConfig.SingletonHolder.instance
        );
        request.setMode(0);
        request.act = 61;
        LoginRequestTask task = new LoginRequestTask<>(context, request, callback);
        new TaskRunner(context, task).execute();
    }


    @Override
    public boolean onBackPressed() {
        // consumeBack is true by default, so this returns false and ViewStack.handleBack pops the
        // screen; when it is false, back is consumed and nothing is popped.
        if (consumeBack) {
            super.onBackPressed();
            return false;
        } else {
            return true;
        }
    }

    public final void showPrivacyDialog(final int value) {
        // The dialog is shown first, and its window content is then replaced with the inflated
        // layout.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            View view = LayoutInflater.from(getActivity()).inflate(
                    ApkChannelReader.getLayoutId(getActivity(), "bdp_view_privacy_agree"),
                    null
            );
            window.setContentView(view);
            ImageView backView = (ImageView) view.findViewById(
                    ApkChannelReader.getViewId(getActivity(), "dialog_close")
            );
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
            // The close button and the webview are looked up inside the inflated layout, not in
            // the dialog's default views.
            WebView webView = view.findViewById(ApkChannelReader.getViewId(getActivity(), "webview"));
            // Any value other than 1 loads the service page, so 0 and unexpected values look the
            // same.
            webView.loadUrl(
                    value == 1 ? "file:///android_asset/bd_privacy.html"
                            : "file:///android_asset/bd_service.html"
            );
            // Fixed 100 percent scale and no overscroll effect for the local page.
            webView.setInitialScale(100);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

    }

    /**
     * Making the slot visible is a side effect of the lookup; indexes outside 1 to 4 return null.
     */
    public final ImageView getThirdPartyIcon(int index) {

        switch (index) {
            case 1:
                thirdPartyOne.setVisibility(View.VISIBLE);
                return thirdPartyOne;
            case 2:
                thirdPartyTwo.setVisibility(View.VISIBLE);
                return thirdPartyTwo;
            case 3:
                thirdPartyThree.setVisibility(View.VISIBLE);
                return thirdPartyThree;
            case 4:
                thirdPartyFour.setVisibility(View.VISIBLE);
                return thirdPartyFour;

            default:
                return null;
        }
    }

    public final void onThirdPartyClick(View view) {
        // A null or unmatched tag leaves currentClient at its last value. That value starts as
        // null, which ends in the init-error toast in doLogin.
        final ThirdPartyLogin.Provider provider = (ThirdPartyLogin.Provider) view.getTag();
        if (provider == ThirdPartyLogin.Provider.FACEBOOK) {
            currentClient = facebookClient;
        } else if (provider == ThirdPartyLogin.Provider.GOOGLE) {
            currentClient = googleClient;
        } else if (provider == ThirdPartyLogin.Provider.LINE) {
            currentClient = lineClient;
        }

        // Icon clicks always start with captchaState 0.
        doLogin(currentClient, 0);
    }

    public final ThirdPartyLogin.Provider parseProvider(String channel) {
        // Defaults to GOOGLE, and the catch keeps that default if the switch throws, as it does on
        // a null channel.
        ThirdPartyLogin.Provider provider = ThirdPartyLogin.Provider.GOOGLE;
        try {
            switch (channel) {
                case "3":
                    provider = ThirdPartyLogin.Provider.FACEBOOK;
                    break;
                case "4":
                    provider = ThirdPartyLogin.Provider.GOOGLE;
                    break;
                case "5":
                    provider = ThirdPartyLogin.Provider.LINE;
                    break;
            }
        } catch (Exception e) {
            provider = ThirdPartyLogin.Provider.GOOGLE;
        }
        return provider;
    }

    /**
     * captchaState is passed unchanged to ApkChannelReader.thirdPartyLogin. A null client shows a toast
     * and logs, without showing the loading dialog.
     */
    public final void doLogin(ThirdPartyLogin client, final int captchaState) {

        if (client == null) {
            ThreadPools.showToastRes(
                    baseView.getAppContext(),
                    ApkChannelReader.getStringId(
                            baseView.getAppContext(),
                            "bdp_login_init_error")
            );
            Log.e("LoginSelectVc", "ThirdLogin Client init failed! Please check your option");
            return;
        }
        // The loading dialog stays up until loginCallback, onFailure or onCancel closes it.
        baseView.showLoading(ApkChannelReader.getStringId(baseView.getAppContext(), "bdp_dialog_loading_login"));
        client.login(new ThirdPartyListener() {
            @Override
            public void onSuccess(ThirdPartyLogin.Provider provider, ThirdPartyToken thirdPartyToken) {
                // Each provider sends the same JSON shape under its own name, with the id and
                // token inserted as they are; for example, userId u1 and token t1 give
                // {"TPUserId":"u1","TPToken":"t1"}.
                if (provider == ThirdPartyLogin.Provider.FACEBOOK) {
                    String json = new StringBuilder()
                            .append("{\"TPUserId\":\"")
                            .append(thirdPartyToken.userId)
                            .append("\",\"TPToken\":\"")
                            .append(thirdPartyToken.accessToken)
                            .append("\"}")
                            .toString();
                    ApkChannelReader.thirdPartyLogin(
                            baseView.getAppContext(),
                            "facebook",
                            json,
                            captchaState,
                            loginCallback
                    );
                } else if (provider == ThirdPartyLogin.Provider.GOOGLE) {
                    String json = new StringBuilder()
                            .append("{\"TPUserId\":\"")
                            .append(thirdPartyToken.userId)
                            .append("\",\"TPToken\":\"")
                            .append(thirdPartyToken.accessToken)
                            .append("\"}")
                            .toString();
                    ApkChannelReader.thirdPartyLogin(
                            baseView.getAppContext(),
                            "google",
                            json,
                            captchaState,
                            loginCallback
                    );
                } else if (provider == ThirdPartyLogin.Provider.LINE) {
                    String json = new StringBuilder()
                            .append("{\"TPUserId\":\"")
                            .append(thirdPartyToken.userId)
                            .append("\",\"TPToken\":\"")
                            .append(thirdPartyToken.accessToken)
                            .append("\"}")
                            .toString();
                    ApkChannelReader.thirdPartyLogin(
                            baseView.getAppContext(),
                            "line",
                            json,
                            captchaState,
                            loginCallback
                    );
                }

            }

            @Override
            public void onFailure(ThirdPartyLogin.Provider provider, String s) {
                baseView.dismissLoading();
                // A provider failure ends the whole flow with code -1001 and the failed string
                // instead of keeping this screen open.
                baseView.setResult(-1001,
                        baseView.getAppContext().getString(
                                ApkChannelReader.getStringId(baseView.getAppContext(), "bdp_passport_login_failed")
                        ),
                        null);
            }

            @Override
            public void onCancel(ThirdPartyLogin.Provider provider, String s) {
                baseView.dismissLoading();
                // A cancel ends the flow the same way, with -1002 and the cancel string.
                baseView.setResult(-1002,
                        baseView.getAppContext().getString(
                                ApkChannelReader.getStringId(baseView.getAppContext(), "bdp_passport_login_cancel")
                        ),
                        null);
            }
        });
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes by request code to the client that launched the flow. Facebook takes the full
        // result through its callback manager, while Google and Line read only the data intent;
        // unknown codes show the failed toast.
        if (requestCode == GoogleLogin.REQUEST_CODE) {  // google 登录
            googleClient.handleResult(data);
        } else if (requestCode == FacebookLogin.requestCode) {    // facebook 登录
            facebookClient.callbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == LineLogin.REQUEST_CODE) {  // line 登录
            lineClient.handleResult(data);
        } else {
            ThreadPools.showToastRes(
                    getAppContext(),
                    ApkChannelReader.getStringId(
                            getAppContext(), "bdp_passport_login_failed")
            );
        }
    }

    /**
     * Does nothing, so visibility changes on this screen trigger no work.
     */
    @Override
    public void onVisibilityChanged(boolean visible, Bundle extraData) {

    }

    /**
     * Read by onBackPressed; true lets back pop this screen.
     */
    public boolean consumeBack = true;

    /**
     * Filled in order by onViewCreated through getThirdPartyIcon.
     */
    public ImageView thirdPartyOne, thirdPartyTwo, thirdPartyThree, thirdPartyFour;
    public Button guestButton;
    public TextView serviceText, privacyText;
    public LinearLayout dividerLayout;
    /**
     * This view itself, set in createView.
     */
    public LoginSelectView baseView;

    /**
     * Built in onViewCreated for configured providers; null otherwise.
     */
    public FacebookLogin facebookClient;
    public GoogleLogin googleClient;
    public LineLogin lineClient;
    /**
     * The client chosen by the last icon click.
     */
    public ThirdPartyLogin currentClient;
    /**
     * Read from SdkSettings while the Google and Line clients are built.
     */
    public String googleClientId, lineChannelId;
    // Get login result
    public ResultCallback loginCallback = new ResultCallback<Object>() {
        @Override
        public void onResult(int code, String msg, Object extraData) {
            baseView.dismissLoading();
            // Code 0 ends the flow with success. 80001 and any unlisted code show the message; 95
            // shows it in a confirm dialog whose confirm does nothing further; 80031 may also
            // offer a captcha.
            switch (code) {
                case 0:
                    baseView.setResult(0,
                            baseView.getAppContext().getString(ApkChannelReader.getStringId(baseView.getAppContext(), "bdp_passport_login")),
                            null);
                    break;
                case 80001:
                    ThreadPools.showToast(baseView.getAppContext(), msg);
                    break;
                case 95:
                    ApkChannelReader.showConfirmDialog(baseView.getActivity(), msg, new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                        }
                    });
                    break;
                case 80031:
                    ThreadPools.showToast(baseView.getAppContext(), msg);
                    // The captcha needs a JSONObject payload; anything else leaves just the toast.
                    if (extraData instanceof JSONObject) {
                        try {
                            CaptchaDialog dialog = new CaptchaDialog(getActivity());
                            // A riskLevel that is not an integer throws and is caught below, so no
                            // dialog appears.
                            int riskLevel = Integer.parseInt(ApkChannelReader.getJsonString((JSONObject) extraData, "riskLevel"));
                            dialog.imageUrl = ApkChannelReader.getJsonString((JSONObject) extraData, "riskVerifyimg");
                            // Answers from the captcha go to riskListener.
                            dialog.callback = riskListener;
                            // Example: riskLevel "2" with a riskVerifyimg URL shows the dialog;
                            // riskLevel "1" or a null URL shows only the toast.
                            if (dialog.imageUrl != null && riskLevel == 2) {
                                dialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    ThreadPools.showToast(baseView.getAppContext(), msg);
                    break;

            }
        }
    };
    /**
     * Created with this view, giving the captcha dialog a path back to this screen.
     */
    public CaptchaDialog.MatchCallback riskListener = new ControllerListener();

    /**
     * The captcha dialog's callback; the captcha reaches this view through it to log in again.
     */
    public class ControllerListener implements CaptchaDialog.MatchCallback {
        public final LoginSelectView loginSelectView = LoginSelectView.this;
    }

}
