/*
 * Wraps SDK setup, login, account switching, payment and reading the current account behind one
 * shared instance. init must run first: it stores the context and init callback that fetchConfig
 * and showRetryDialog use, configures login, API endpoints and analytics, and ends by fetching
 * remote config. Config success reports 0 to the init callback. Failure shows a retry dialog, and
 * its exit button reports -1. Each login, pay and account-switch method fills an Intent for
 * AssistActivity, puts a new ActivityLauncher into the single static
 * AssistActivity.pendingLauncher slot, then starts the activity, so a later call replaces the
 * launcher of an earlier one. The account getters read the current user from the LoginManager
 * singleton and return null when there is none.
 */
package app.ads;

import app.util.ApkChannelReader;
import app.config.TaskCallback;
import app.config.TaskRunner;
import app.pay.GooglePay;
import app.pay.PayAuth;
import app.pay.PayOrderInfo;
import app.network.ApiConfig;
import app.network.ChannelManager;
import app.network.HttpClient;
import app.network.LoginConfig;
import app.report.TagManager;
import app.sdk.diagnostics.AppContext;
import app.sdk.diagnostics.CrashReporter;
import app.sdk.diagnostics.ThreadPools;
import app.stats.AnalyticsClient;
import app.stats.ChannelStore;
import app.stats.ConfigChecker;
import app.stats.LogPrinter;
import app.stats.Tracker;
import passport.session.AccountExtra;
import passport.session.LoginManager;
import passport.session.LoginStateListener;
import passport.session.LoginUser;
import passport.session.ResultCallback;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.game.pay.CheckoutActivity;
import com.baidu.game.unisdk.AssistActivity;
import com.baidu.game.unisdk.ConcertActivity;
import com.baidu.game.unisdk.LoginActivity;
import com.baidu.game.unisdk.UniSDK;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk业务实现封装
 * 1，SDK初始化， 登录登出 支付
 * 2，管理上下文，涉及上下文的地方封装在此类
 * */

public final class SdkCore {

    /** 延迟加载单例 **/
    public static class SingletonHolder {
        /**
         * Created eagerly when SingletonHolder is first loaded, and shared by SdkFacade and every
         * caller.
         */
        public static final SdkCore instance = new SdkCore();
    }

    /**
     * Empty; SdkFacade.onAppStart calls this and nothing happens.
     */
    public void onStart() {
    }
    /** context上下文对象 **/
    public Context context;
    /** SDK初始化回调 **/
    public ResultCallback<Void> initCallback;
    /** 是否初始化 **/
    public boolean initialized = false;

    /**
     * 拉起收银台进行支付
     *
     * @param context   上下文
     * @param orderInfo 订单信息
     * @param debugUrl  支付调试地址
     * @param callback  回调,将回调结果返回
     * @return 返回是否可以进行支付 true-可以，false-不能
     */
    public boolean payOrder(Context context, PayOrderInfo orderInfo, String debugUrl,
                            ResultCallback<PayOrderInfo> callback) {
        // A null order throws rather than going through the callback; every later check reports
        // through the callback and returns false.
        if (orderInfo == null) {
            throw new RuntimeException("BaiduPlatformSDK: payOrderInfo null");
        }
        // 订单号只允许字母、数字、'-'和'_'，长度不超过128
        boolean validOrderId = false;
        // The id must be non-empty, at most 128 chars, and made only of letters, digits, '-' and
        // '_'. For example, "A-1_b" passes, "A 1" fails at the space, and a 129-char id fails
        // before the loop. Character.isLetterOrDigit also accepts non-ASCII letters and digits.
        if (!TextUtils.isEmpty(orderInfo.orderId) && orderInfo.orderId.length() <= 128) {
            validOrderId = true;
            for (int i = 0; i < orderInfo.orderId.length(); i++) {
                char ch = orderInfo.orderId.charAt(i);
                if (!Character.isLetterOrDigit(ch) && ch != '-' && ch != '_') {
                    validOrderId = false;
                    break;
                }
            }
        }
        // Every validation failure in this method uses code -3002 and differs only in the message
        // resource name. A null callback just means the caller gets false with no message.
        if (!validOrderId) {
            if (callback != null) {
                callback.onResult(-3002,
                        context.getString(ApkChannelReader.getStringId(context, "bdp_sdk_pay_error_5")), orderInfo);
            }
            return false;
        }
        String productId = orderInfo.productId;
        if (TextUtils.isEmpty(productId)) {
            if (callback != null) {
                callback.onResult(-3002,
                        context.getString(ApkChannelReader.getStringId(context, "bdp_sdk_pay_error_2")), orderInfo);
            }
            return false;
        }
        // A payment needs a logged-in uid; an empty or null one stops here, before the order is
        // changed.
        String loginUid = UniSDK.getLoginUid();
        if (TextUtils.isEmpty(loginUid)) {
            if (callback != null) {
                callback.onResult(-3002,
                        context.getString(ApkChannelReader.getStringId(context, "bdp_sdk_pay_error_6")), orderInfo);
            }
            return false;
        }
        // From here on the caller's own orderInfo object is changed: uid now, extInfo further
        // down.
        orderInfo.uid = loginUid;
        String extInfo = orderInfo.extInfo;
        // Three cases follow. A parsed object gets productId added. An empty extInfo becomes a new
        // object holding only productId. A non-empty extInfo that parseJson returns null for is
        // rejected with the _8 message. For example, extInfo {"a":1} and productId "p1" give
        // {"a":1,"productId":"p1"}, and "" gives {"productId":"p1"}.
        JSONObject extJson = ApkChannelReader.parseJson(extInfo);
        String newExtInfo;
        if (extJson != null) {
            try {
                // put replaces any productId key already in extInfo, so the order's productId
                // field always wins.
                extJson.put("productId", productId);
                newExtInfo = extJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onResult(-3002, e.getMessage(), orderInfo);
                }
                return false;
            }
        } else {
            // Only an empty or null extInfo may fall through to a new object; unparsable text is
            // an error, not replaced.
            if (!TextUtils.isEmpty(extInfo)) {
                if (callback != null) {
                    callback.onResult(-3002,
                            context.getString(ApkChannelReader.getStringId(context, "bdp_sdk_pay_error_8")), orderInfo);
                }
                return false;
            }
            JSONObject newJson = new JSONObject();
            try {
                newJson.put("productId", productId);
                newExtInfo = newJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onResult(-3002, e.getMessage(), orderInfo);
                }
                return false;
            }
        }
        // extInfo is written back only after the JSON is built, so every failure path above leaves
        // the old extInfo in place.
        orderInfo.extInfo = newExtInfo;
        Intent intent = new Intent(context, AssistActivity.class);
        // Action 2 marks this launch as a payment; openConcert uses 0 for the same extra.
        intent.putExtra("intent_key_action", 2);
        intent.putExtra("intent_key_pay_order_info", orderInfo);
        intent.putExtra("intent_key_pay_debug_url", debugUrl);
        // The launcher goes into the static slot before startActivity, and it takes the place of
        // any launcher an earlier call left there.
        AssistActivity.pendingLauncher = new ActivityLauncher(callback, ConcertActivity.class);
        context.startActivity(intent);
        // true means only that the activity was started; the payment result arrives later through
        // callback.
        return true;
    }

    /**
     * 用户登录
     *
     * @param context  上下文
     * @param callback 回调，返回回调结果
     */
    public void openConcert(Context context, final ResultCallback<Void> callback) {
        // There is no debounce here; SdkFacade.login adds a 1000 ms guard before it calls this.
        Intent intent = new Intent(context, AssistActivity.class);
        intent.putExtra("intent_key_action", 0);
        AssistActivity.pendingLauncher = new ActivityLauncher(callback, ConcertActivity.class);
        context.startActivity(intent);
    }

    /**
     * 获取accessToken
     *
     * @return accessToken
     */
    public String getAccessToken() {
        // Returns the user's credential field, or null when no user is logged in.
        LoginUser loginUser = LoginManager.InstanceHolder.INSTANCE.getCurrentUser();
        if (loginUser != null) {
            return loginUser.credential;
        }
        return null;
    }

    /**
     * 获取sessionId
     *
     * @return sessionId
     */
    public String getNickname() {
        // Returns the user's sessionToken field, not a display name, or null when no user is
        // logged in.
        LoginUser loginUser = LoginManager.InstanceHolder.INSTANCE.getCurrentUser();
        if (loginUser != null) {
            return loginUser.sessionToken;
        }
        return null;
    }

    /**
     * 获取用户uid
     *
     * @return 用户uid
     */
    public String getUid() {
        // Returns the user's userId field, or null when no user is logged in.
        LoginUser loginUser = LoginManager.InstanceHolder.INSTANCE.getCurrentUser();
        if (loginUser != null) {
            return loginUser.userId;
        }
        return null;
    }

    /**
     * 判断用户是否登录
     *
     * @return true-已登录，false-未登录
     */
    public boolean isLogin() {
        return LoginManager.InstanceHolder.INSTANCE.isLoggedIn();
    }

    /**
     * 登出
     *
     * @param context 上下文
     */
    public void logout(Context context) {
        // Delegates to LoginManager, which owns the login state that isLogin and the getters read.
        LoginManager.InstanceHolder.INSTANCE.logout(context);
    }

    /**
     * 获取SDK版本信息
     *
     * @return sdk版本信息
     */
    public String getSdkVersion() {
        return "5.99";
    }

    /**
     * 获取用户信息
     *
     * @param context 上下文
     * @return 用户实体对象
     */
    public AccountExtra getUserInfo(Context context) {

        // A null argument falls back to the context stored by init.
        Context tempContext = context;
        if (tempContext == null) {
            tempContext = this.context;
        }
        AccountExtra userInfo = null;
        LoginUser loginUser = LoginManager.InstanceHolder.INSTANCE.getCurrentUser();
        if (loginUser != null) {
            tempContext.getApplicationContext();
            // The AccountExtra fields are filled from LoginUser fields exactly as the setters
            // below show, so the getter names on the result do not match the source fields; keep
            // that mapping when changing either side.
            userInfo = new AccountExtra();
            userInfo.setName(loginUser.token.loginType);
            int accountType = loginUser.token.type;
            userInfo.setPhone(loginUser.protectModeType);
            userInfo.setHasPhone(loginUser.authenticationType);
            // The shown string is the first non-empty of realName, displayName and userName,
            // otherwise "".
            String email = "";
            if (!TextUtils.isEmpty(loginUser.realName)) {
                email = loginUser.realName;
            } else if (!TextUtils.isEmpty(loginUser.displayName)) {
                email = loginUser.displayName;
            } else if (!TextUtils.isEmpty(loginUser.userName)) {
                email = loginUser.userName;
            }
            boolean phone = false;
            // Masking applies only to an 11-char string that starts with 13, 14, 15, 17 or 18 and
            // is all digits; the regex check rejects strings such as "13abcdefghi".
            if (email != null && email.length() == 11) {
                phone =
                        email.startsWith("13") || email.startsWith("14") || email.startsWith("15")
                                || email.startsWith("18") || email.startsWith("17");
                if (phone) {
                    phone = Pattern.compile("[0-9]*").matcher(email).matches();
                }
            }
            if (phone) {
                // 手机号中间四位替换为 *
                StringBuilder emailSb = new StringBuilder();
                for (int i = 0; i < email.length(); i++) {
                    char ch = email.charAt(i);
                    // Indices 3 to 6 become '*', so "13812345678" becomes "138****5678", and any
                    // other string is kept as is.
                    if (i >= 3 && i < 7) {
                        emailSb.append('*');
                    } else {
                        emailSb.append(ch);
                    }
                }
                email = emailSb.toString();
            }
            userInfo.setEmail(email);
            userInfo.setHasEmail(loginUser.realNameVerified);
            userInfo.setAddress(loginUser.userBoxImUserId);
            // When the token type is 4, hasEmail is set again from needRealName and remark is set
            // to userName; other types leave remark unset.
            if (accountType == 4) {
                userInfo.setHasEmail(loginUser.needRealName);
                userInfo.setRemark(loginUser.userName);
            }
        }
        return userInfo;
    }

    /**
     * 打开认证窗口
     *
     * @param activity 活动
     * @param callback 回调
     */
    public void openAuthentication(Activity activity, ResultCallback<PayOrderInfo> callback) {
        // Delegates to PayAuth's shared instance with the same activity and callback.
        PayAuth.instance.open(activity, callback);
    }

    /**
     * 设置日志开关
     *
     * @param context   上下文
     * @param logEnable true-开启，false-关闭
     */
    public void setLogEnabled(Context context, boolean logEnable) {
        // The flag goes to LoginManager.setAutoLoginEnabled; nothing else in this class reads it.
        LoginManager.setAutoLoginEnabled(context, logEnable);
    }

    /**
     * 设置登录监听器
     *
     * @param listener 监听器
     */
    public void setAccountListener(LoginStateListener listener) {
        // Stored on LoginManager as its invalid-session listener.
        LoginManager.InstanceHolder.INSTANCE.setInvalidListener(listener);
    }

    /**
     * 设置支付监听器
     *
     * @param listener 监听器
     */
    public void setPayListener(TrackingListener listener) {
        // The listener is handed to LoginManager.setCallback.
        LoginManager.InstanceHolder.INSTANCE.setCallback(listener);
    }

    /** 初始化时传入的上下文 **/
    public static Context appContext;

    /**
     * 获取渠道号，未设置时返回默认渠道
     *
     * @return 渠道号
     */
    public String getChannelId(Context context) {
        // Each call makes a new ChannelManager and reloads the channel, so no value is cached
        // here; an empty or null result becomes "90001".
        ChannelManager mng = new ChannelManager();
        mng.loadChannel(context);
        String channel = mng.channel;
        if (TextUtils.isEmpty(channel)) {
            channel = "90001";
        }
        return channel;
    }

    /**
     * 切换账号
     *
     * @param context  上下文
     * @param callback 回调，返回登录结果
     */
    public void changeAccount(Context context, final ResultCallback<Void> callback) {
        // Once appContext is set and initialized is true, the stored context starts the activity
        // without extra flags. Otherwise the caller's context is used with FLAG_ACTIVITY_NEW_TASK
        // and the change-account flag set.
        if (appContext != null && initialized) {
            Intent intent = new Intent(appContext, AssistActivity.class);
            intent.putExtra("bundle_key_autologin", false);
            AssistActivity.pendingLauncher = new ActivityLauncher(callback, LoginActivity.class);
            android.util.Log.d("BDGameSDKLog", "ConcertActivity changeAccountPrivate[1]");
            appContext.startActivity(intent);
        } else {
            Intent intent = new Intent(context, AssistActivity.class);
            intent.putExtra("bundle_key_autologin", false);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the given context is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("bundle_key_changeaccount_flag", true);
            AssistActivity.pendingLauncher = new ActivityLauncher(callback, LoginActivity.class);
            android.util.Log.d("BDGameSDKLog", "ConcertActivity changeAccountPrivate[2]");
            context.startActivity(intent);
        }
    }

    /**
     * call login directly with autoLogin flag
     *
     * @param context  context
     * @param callback callback
     */
    public void loginAccount(Context context, final ResultCallback<Void> callback) {
        Intent intent = new Intent(context, AssistActivity.class);
        // Same launch as changeAccount, except that autologin is true and there is no
        // change-account flag.
        intent.putExtra("bundle_key_autologin", true);
        AssistActivity.pendingLauncher = new ActivityLauncher(callback, LoginActivity.class);
        android.util.Log.d("BDGameSDKLog", "ConcertActivity loginPrivate");
        context.startActivity(intent);
    }

    /**
     * call local login directly with autoLogin flag
     *
     * @param context  context
     * @param callback callback
     */
    public void loginLocal(Context context, final ResultCallback<Void> callback) {
        Intent intent = new Intent(context, AssistActivity.class);
        intent.putExtra("bundle_key_autologin", true);
        // The only difference from loginAccount is the extra login-local flag.
        intent.putExtra("bundle_key_login_local", true);
        AssistActivity.pendingLauncher = new ActivityLauncher(callback, LoginActivity.class);
        android.util.Log.d("BDGameSDKLog", "ConcertActivity loginLocal");
        context.startActivity(intent);
    }

    /**
     * call payment directly
     *
     * @param context         context
     * @param payOrderInfo    payOrderInfo
     * @param payCallBackInfo payCallBackInfo
     * @param callback        callback
     * @return true-sucess
     */
    public boolean openCheckout(Context context, PayOrderInfo payOrderInfo, String payCallBackInfo,
                                final ResultCallback<PayOrderInfo> callback) {
        // Unlike payOrder, nothing here validates the order, so it always returns true once the
        // activity is started.
        Intent intent = new Intent(context, AssistActivity.class);
        intent.putExtra("order", payOrderInfo);
        intent.putExtra("callback_extra", payCallBackInfo);
        AssistActivity.pendingLauncher = new ActivityLauncher(callback, CheckoutActivity.class);
        android.util.Log.d("BDGameSDKLog", "ConcertActivity payPrivate");
        context.startActivity(intent);
        return true;
    }

    /**
     * sdk 初始化
     *
     * @param context  上下文
     * @param info     初始化参数
     * @param callback 回调，返回初始化结果
     */
    public void init(Context context, DomainInfo info, ResultCallback<Void> callback) {

        // info is dereferenced first, so a null DomainInfo throws before any state is changed.
        Log.d("GameService", "Uidprefertype =" + info.version);

        // Context and callback are stored before anything else, because fetchConfig at the end and
        // the retry dialog both read them.
        this.context = context;
        this.initCallback = callback;
        CrashReporter.install(context);
        // Builds the billing client that checkout needs.
        GooglePay.instance.init(context);

        // Each check only logs a denied permission. Init goes on either way, and nothing is
        // requested from the user.
        checkPermission(context, "android.permission.ACCESS_WIFI_STATE");
        checkPermission(context, "android.permission.ACCESS_NETWORK_STATE");
        checkPermission(context, "android.permission.READ_PHONE_STATE");
        checkPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        checkPermission(context, "android.permission.INTERNET");
        checkPermission(context, "android.permission.GET_TASKS");
        checkPermission(context, "android.permission.CHANGE_NETWORK_STATE");
        checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
        checkPermission(context, "android.permission.SYSTEM_ALERT_WINDOW");

        LoginConfig config = LoginConfig.SingletonHolder.instance;

        // appId comes from info.timestamp and appKey from info.token.
        long appId = info.timestamp;
        String appKey = info.token;
        LoginManager loginManager = LoginManager.InstanceHolder.INSTANCE;

        config.appId = appId;
        config.appKey = appKey;
        // An empty or null key aborts init with IllegalArgumentException. appId and appKey are
        // already written to config by then, and nothing below runs.
        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("BaiduPlatformSDK: invalid AppKey");
        }
        config.httpClient = new HttpClient();
        config.loginManager = loginManager;
        // The passport store is set to the default state and the current user is cleared, before
        // the channel and config are loaded.
        loginManager.passportStore.initialize(loginManager.defaultState);
        loginManager.clearCurrentUser();
        config.metaData.loadChannel(context);

        config.init(null);
        config.url = info.url;

        config.packageName = context.getPackageName();
        config.sdkVersion = info.version;

        // The domain only picks the word in the log line below; the endpoints are built from the
        // host whatever the domain is.
        ApiConfig.domain = info.domain;
        Log.d("BaiduPlatformSDK", "The status is: " +
                (ApiConfig.domain == DomainInfo.DomainType.DOMAIN_DEBUG ? "debug" : "online"));
        ApiConfig.domainIndex = info.loginType;
        // The endpoints are the same whatever the domain, and baseUrl is cleared on every init.
        // The system property "sdk.server" points them at another host.
        String host = System.getProperty("sdk.server", "https://api.example");
        // Each endpoint is the host plus a fixed path, so a host "h" gives "h/union/game/call",
        // "h/cash/game/call" and "h/data/game/call".
        ApiConfig.unionUrl = host + "/union/game/call";
        ApiConfig.cashUrl = host + "/cash/game/call";
        ApiConfig.callUrl = host + "/data/game/call";
        ApiConfig.baseUrl = null;

        // LoginActivity.autoLoginCount is reset to 0 on each init.
        LoginActivity.autoLoginCount = 0;

        TagManager.flushAll();
        Log.d("BaiduPlatformSDK", "Version: " + "5.99");
        // From now on changeAccount can use this stored context for its first branch.
        appContext = context;

        AppContext contextInstance = AppContext.getInstance(context);
        // The channel is resolved once here, with the default filled in, and used both for the
        // tracker and for AppContext.tag.
        String channel = getChannelId(context);

        // This reads the static ApiConfig.appKey as it already is; nothing in init assigns it, and
        // info.token went to LoginConfig instead.
        String apiAppKey = ApiConfig.appKey;
        String version = "5.99";

        Context mContext = contextInstance.context;

        // Analytics start is gated twice: first by the two-argument check, then, inside, only when
        // the one-argument check returns false. A call made from Application.onCreate only adds a
        // warning log and is passed on as fromAppOnCreate.
        if (ConfigChecker.check(mContext, "start(...)")) {
            boolean fromAppOnCreate = ThreadPools.isCalledFrom(Application.class, "onCreate");
            if (fromAppOnCreate) {
                LogPrinter.instance.log(Log.ERROR, "[WARNING]" + " start 方法被 "
                        + "Application" + ".onCreate()" + "调用，" +
                        "not a good practice; 可能由于多进程反复重启等原因造成" + "Application"
                        + ".onCreate() 方法多次被执行，导致启动次数高；" + "建议埋点在统计路径触发的第一个页面中，比如APP主页面中");
            }

            if (!ConfigChecker.check(mContext)) {
                AnalyticsClient.getInstance().start(mContext, fromAppOnCreate);
            }
        }

        // 优先使用 meta-data 中配置的 mtj key
        String appkey = LoginConfig.SingletonHolder.instance.metaData.getApkMetaValue(contextInstance.context, "mtj");
        // The "mtj" meta-data value is preferred, and apiAppKey is used only when it is empty or
        // missing.
        if (TextUtils.isEmpty(appkey)) {
            appkey = apiAppKey;
        }
        Tracker.getInstance().config.mtjKey = appkey;

        if (!TextUtils.isEmpty(version)) {
            // Values longer than 256 chars are cut to the first 256; the constant here is shorter,
            // so it passes through whole.
            String ver = version.length() > 256 ? version.substring(0, 256) : version;
            Tracker.getInstance().setSdkVersion(ver);
        }

        // Channel handling and activate run only with a non-null context that the one-argument
        // check returns false for.
        if (mContext != null && !ConfigChecker.check(mContext)) {
            if (channel == null || channel.equals("")) {
                LogPrinter.instance.log(Log.ERROR,
                        "[WARNING]" + " The channel you have set is empty");
            }
            Tracker.getInstance().config.channel = channel;
            if (channel != null && !channel.equals("")) {
                // commit writes the preference at once and blocks until done, before the channel
                // is marked as set.
                ChannelStore.instance.getPrefs(mContext).edit()
                        .putString("setchannelwithcodevalue", channel)
                        .commit();

                ChannelStore.instance.markChannelSet(mContext, true);
            }

            AnalyticsClient.getInstance().activate(mContext);
        }
        // These static fields hold the key, channel and app name for later AppContext event
        // reporting.
        AppContext.eventSuffix = apiAppKey;

        AppContext.tag = channel;

        AppContext.eventPrefix = AppContext.getAppName(contextInstance.context);

        Log.i("Mtj", "appkey = " + apiAppKey + "; channel = " + channel);

        // The start event is reported after the tracker and AppContext statics are set, so it
        // carries them.
        AppContext.getInstance(context).reportEvent("bd_game_start");
        new Handler(Looper.getMainLooper());
        // Runs last, so initCallback can fire only after every step above has finished.
        fetchConfig();
    }

    public final void fetchConfig() {
        // The callback is built on the context stored by init, and TaskRunner runs it once per
        // fetch. Failure gives no result yet; it opens the retry dialog and waits for the user.
        TaskCallback callback = new TaskCallback(context) {
            @Override
            public void onFailure(Context context, int code, String msg) {
                showRetryDialog();
            }

            @Override
            public void onSuccess(Context context) {
                // Success reports code 0 with a fixed message and a null extra.
                initCallback.onResult(0, "获取配置信息成功", null);
            }
        };
        new TaskRunner(context, callback).run();
    }

    /**
     * 获取配置失败时显示重试对话框
     */
    public final void showRetryDialog() {
        // Style, layout and view ids are looked up by resource name through ApkChannelReader at
        // run time.
        final Dialog dialog = new Dialog(this.context, ApkChannelReader.getStyleId(this.context, "bd_dialog_style_new"));
        // Touches outside do not dismiss the dialog, and the key listener below blocks a single
        // back press, so the user has to pick retry or exit.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(ApkChannelReader.getLayoutId(this.context, "bd_dialog_retry"));
        TextView retryView = (TextView) dialog.findViewById(ApkChannelReader.getViewId(this.context, "tv_retry"));
        TextView exitView = (TextView) dialog.findViewById(ApkChannelReader.getViewId(this.context, "tv_exit"));
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry dismisses this dialog before fetching again, so a second failure opens a
                // new dialog rather than stacking on this one.
                dialog.dismiss();
                fetchConfig();
            }
        });
        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exit dismisses and reports -1 to the init callback. Retry dismisses and fetches
                // again, and a further failure shows a new dialog.
                dialog.dismiss();
                initCallback.onResult(-1, "获取配置信息失败", null);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back events whose repeat count is 0 are consumed, so one back press does not
                // cancel the dialog; other keys and repeated back events are not consumed by this
                // listener.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
            }
        });
        // The dialog is shown only when the stored context is non-null.
        if (this.context != null) {
            dialog.show();
        }
    }

    public static void checkPermission(Context context, String permission) {
        // Checks the permission for the caller or this app, and only logs a denial.
        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            Log.d("BaiduPlatformSDK", "Permission: " + permission + " DENIED");
        }
    }

}
