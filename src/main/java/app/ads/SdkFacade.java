package app.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import app.pay.PayOrderInfo;
import passport.session.AccountExtra;
import passport.session.LoginStateListener;
import passport.session.ResultCallback;

import com.baidu.game.unisdk.AssistActivity;

/**
 * SDK 对外接口facade
 * 实质调用SdkCore的业务实现
 */

public final class SdkFacade {
    /** 上次登录调用时间 **/
    public static long lastLoginTime;
    /** 上次支付调用时间 **/
    public static long lastPayTime;

    /**
     * The holder defers creating the single facade until instance is first read, and class
     * initialization ensures it is created only once.
     */
    public static class SingletonHolder {
        public static final SdkFacade instance = new SdkFacade();
    }

    /**
     * 获取渠道Id
     *
     * @param context 上下文
     * @return 渠道Id
     */
    public String getChannelId(Context context) {
        return SdkCore.SingletonHolder.instance.getChannelId(context);
    }

    /**
     * 获取用户uid
     *
     * @param context 上下文
     * @return 用户uid
     */
    public String getUserId(Context context) {
        return SdkCore.SingletonHolder.instance.getUid();
    }

    /**
     * 获取accessToken
     *
     * @param context 上下文
     * @return accessToken
     */
    public String getAccessToken(Context context) {
        return SdkCore.SingletonHolder.instance.getAccessToken();
    }

    /**
     * 获取sessionId
     *
     * @param context 上下文
     * @return sessionId
     */
    public String getSessionId(Context context) {
        // The session id comes from the core method getNickname, which returns the logged-in
        // user's sessionId, or null when nobody is logged in.
        return SdkCore.SingletonHolder.instance.getNickname();
    }

    /**
     * 获取用户信息
     *
     * @param context 上下文
     * @return 用户实体对象
     */
    public AccountExtra getUserInfo(Context context) {
        return SdkCore.SingletonHolder.instance.getUserInfo(context);
    }

    /**
     * 判断用户是否登录
     *
     * @param context 上下文
     * @return true-已登录，false-未登录
     */
    public boolean isLoggedIn(Context context) {
        return SdkCore.SingletonHolder.instance.isLogin();
    }

    /**
     * 登出
     *
     * @param context 上下文
     */
    public void logout(Context context) {
        SdkCore.SingletonHolder.instance.logout(context);
    }

    /**
     * 获取SDK版本信息
     *
     * @return sdk版本信息
     */
    public String getSdkVersion() {
        return SdkCore.SingletonHolder.instance.getSdkVersion();
    } 

    /**
     * 打开升级页面
     *
     * @param context  上下文
     * @param callback 回调，返回回调结果
     * @param type     升级类型
     * @return true-展示，false-不展示
     */
    public boolean showUpgradeDialog(Context context, ResultCallback<Void> callback, int type) {
        AccountExtra accountExtra = SdkCore.SingletonHolder.instance.getUserInfo(context);
        // The upgrade screen opens only for a logged-in user whose info reports isHasPhone;
        // otherwise nothing starts and false is returned.
        if (accountExtra != null && accountExtra.isHasPhone()) {
            Intent intent = new Intent(context, AssistActivity.class);
            intent.putExtra("UPGRADE_TYPE", type);
            // AssistActivity.pendingLauncher is one static slot, so this launcher replaces any one set by an
            // earlier login or pay call.
            AssistActivity.pendingLauncher = new ActivityLauncher(callback, SdkConfig.class);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * sdk初始化
     *
     * @param context 上下文
     * @param info    初始化参数
     * @param callback 初始化回调，返回初始化结果
     */
    public void init(Context context, DomainInfo info, ResultCallback<Void> callback) {
        SdkCore.SingletonHolder.instance.init(context, info, callback);
    }

    /**
     * 应用开始
     *
     * @param application 应用application
     */
    public void onAppStart(Application application) {
        SdkCore.SingletonHolder.instance.onStart();
    }

    /**
     * 打开认证窗口
     *
     * @param activity 活动
     * @param callback 回调，返回结果
     */
    public void openAuthentication(Activity activity, ResultCallback<PayOrderInfo> callback) {
        SdkCore.SingletonHolder.instance.openAuthentication(activity, callback);
    }

    /**
     * 设置日志开关
     *
     * @param context 上下文
     * @param enabled true-开启，false-关闭
     */
    public void setLogEnabled(Context context, boolean enabled) {
        SdkCore.SingletonHolder.instance.setLogEnabled(context, enabled);
    }

    /**
     * 设置登录监听器
     *
     * @param listener 监听器
     */
    public void setAccountListener(LoginStateListener listener) {
        SdkCore.SingletonHolder.instance.setAccountListener(listener);
    }

    /**
     * 设置支付监听器
     *
     * @param listener 监听器
     */
    public void setPayListener(TrackingListener listener) {
        SdkCore.SingletonHolder.instance.setPayListener(listener);
    }

    /**
     * 登录
     *
     * @param context  上下文
     * @param callback 回调，返回登录结果
     */
    public void login(Context context, final ResultCallback<Void> callback) {
        // elapsedRealtime is monotonic, so changing the wall clock cannot move the one-second
        // window. Example: a call at 5000 ms passes, one at 5800 ms is dropped, one at 6000 ms
        // passes.
        long timeNow = SystemClock.elapsedRealtime();
        if (timeNow - lastLoginTime < 1000L) {
            Log.i("BaiduPlatformSDK", "login too often");
            // A dropped call returns without ever invoking the callback.
            return;
        }
        // Only calls that pass record the time, so a burst of rejected calls does not extend the
        // window.
        lastLoginTime = timeNow;
        SdkCore.SingletonHolder.instance.openConcert(context, callback);
    }

    /**
     * 支付
     *
     * @param context   上下文
     * @param orderInfo 订单信息
     * @param debugUrl  支付调试地址
     * @param callback  订单回调，返回订单支付结果
     * @return true-成功，false-失败
     */
    public boolean pay(Context context, PayOrderInfo orderInfo, String debugUrl,
                       ResultCallback<PayOrderInfo> callback) {
        long timeNow = SystemClock.elapsedRealtime();
        // This is the same one-second guard as login, but it has its own field, so a login does
        // not block a pay. A rejected pay returns false without calling back.
        if (timeNow - lastPayTime < 1000L) {
            Log.i("BaiduPlatformSDK", "pay too often");
            return false;
        }
        lastPayTime = timeNow;
        return SdkCore.SingletonHolder.instance.payOrder(context, orderInfo, debugUrl, callback);
    }
}
