/*
 * Keeps one process-wide LoginManager holding the current LoginUser, and most of its methods lock
 * on that instance. setLoginUser replaces the user, schedules the heartbeat and may send one of
 * three broadcasts, each limited to this app's package. logout clears the user and broadcasts a
 * logout. The session token and credential are read from the current user and are null when there
 * is none. Saved passports come from its PassportStore, invalid-session notices go to a weakly
 * held listener, and results go to resultListener on the main thread or to the tracking callback.
 */
package passport.session;

import app.ads.PlatformFacade;
import app.ads.TrackingListener;
import app.network.HeartbeatAlarm;
import app.util.ApkChannelReader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

public class LoginManager {
	/**
	 * The JVM initializes the holder the first time INSTANCE is touched, so the manager is created
	 * lazily and only once without extra locking.
	 */
	public static class InstanceHolder {
		public static LoginManager INSTANCE = new LoginManager();
	}

	public int defaultState = 4;
	public LoginUser currentUser;

	public PassportStore passportStore = new PassportStore();

	public WeakReference<LoginStateListener> invalidListener;
	public ResultCallback<Long> resultListener;

	private LoginManager() {
	}

	/**
	 * Delivers code to resultListener on the main thread, with 0 as the code argument and an empty
	 * message. When no listener is set, the result is dropped. The field is read again when the
	 * Runnable runs, after the lock has been released.
	 */
	public synchronized void postResult(final long code) {
		if (resultListener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					resultListener.onResult(0, "", code);
				}
			});
		}
	}

	/**
	 * Broadcasts only when a user was logged in, so a second logout is silent. result_code -1003
	 * and the localized text reach only receivers in this app's package, because setPackage limits
	 * the broadcast.
	 */
	public synchronized void logout(Context context){
		if(currentUser != null){
			currentUser = null;
			Log.i("GameService", "brocastLogout :");
			//广播客户端
			Intent intent = new Intent();
			intent.setAction("com.baidu.platformsdk.intent.login");
			intent.putExtra("result_code", -1003);
			intent.putExtra("result_desc", context.getString(ApkChannelReader.getStringId(context, "bdp_passport_logut")));
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}
	
	public synchronized String getSessionToken() {
		if (currentUser == null)
			return null;

		return currentUser.sessionToken;
	}

	public synchronized boolean isLoggedIn() {
		if (currentUser == null) {
			return false;
		}

		return true;
	}

	/**
	 * The flags compare the old user with the new one, so they are computed before currentUser is
	 * replaced. Example: an old guest uid A, then a new non-guest uid A with an equal token, gives
	 * guest-to-full. An old full member uid A, then a new uid A, gives convert. An old uid A, then
	 * a new uid B, gives a login broadcast with result_code 0.
	 */
	public synchronized void setLoginUser(Context context, LoginUser user) {
		final boolean hasCurUser = currentUser != null
				&& (currentUser == null || !TextUtils.isEmpty(currentUser.credential));
		final boolean isSameUser = hasCurUser && currentUser.userId != null
				&& currentUser.userId.equals(user.userId);
		final boolean wasGuestWithSameToken = isSameUser && currentUser.guest
				&& currentUser.hasSameToken(user);

		final boolean isGuest2Full = wasGuestWithSameToken && !user.guest;
		final boolean isConvert = isSameUser && !isGuest2Full;
		currentUser = user;
		// A logged-in user books the first heartbeat tick; each tick books the next one.
		HeartbeatAlarm.scheduleHeartbeat(context);

		// 没有带凭证的当前用户时不发送广播
		if (!hasCurUser) {
			return;
		}

		if (isGuest2Full) {
			//从游客转账号
			Intent convertIntent = new Intent();
			convertIntent
					.setAction("com.baidu.platformsdk.intent.guest2fullmember");
			convertIntent.setPackage(context.getPackageName());
			context.sendBroadcast(convertIntent);
		} else if (isConvert) {
			//小号升级为百度账号
			Intent convertIntent = new Intent();
			convertIntent
					.setAction("com.baidu.platformsdk.intent.convert2baiduaccount");
			convertIntent.setPackage(context.getPackageName());
			context.sendBroadcast(convertIntent);
		} else {
			// 登录动作产生事件
			Intent loginIntent = new Intent();
			loginIntent.setAction("com.baidu.platformsdk.intent.login");
			loginIntent.putExtra("result_code", 0);
			loginIntent.putExtra("result_desc", context.getString(ApkChannelReader.getStringId(context, "bdp_passport_login")));
			loginIntent.setPackage(context.getPackageName());
			context.sendBroadcast(loginIntent);
		}
	}

	public synchronized LoginUser getCurrentUser() {
		return currentUser;
	}

	/**
	 * Unlike logout, this drops the user without any broadcast and reports whether one was set.
	 */
	public synchronized boolean clearCurrentUser() {
		if (currentUser == null) {
			return false;
		}

		currentUser = null;
		return true;
	}

	/**
	 * Has no effect when no user is logged in; the token is not kept for a later user.
	 */
	public synchronized void setSessionToken(String token) {
		if (currentUser != null) {
			currentUser.sessionToken = token;
		}
	}

	public synchronized String getCredential() {
		if (currentUser == null) {
			return null;
		}

		return currentUser.credential;
	}

	/**
	 * Stores the flag under key al in bdp_pref. commit writes synchronously before returning.
	 */
	public static void setAutoLoginEnabled(Context context, boolean enabled) {
		SharedPreferences pref = context.getSharedPreferences("bdp_pref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("al", enabled);
		editor.commit();
	}

	/**
	 * Not locked here; the PassportStore method takes the store's own lock.
	 */
	public Passport getPassport(Context context){
		Passport passport = passportStore.selectBestPassport(context);
		return passport;
	}
	/**
	 * Does nothing without a current user, or when the weakly held listener has been collected.
	 * The registered listener must be a PlatformFacade.LoginSession or the cast throws. The
	 * session's own listener then handles the invalid login. The session argument is not read.
	 */
	public synchronized void notifyLoginInvalid(Context ctxt, String session) {
		Log.i("GameService","notifyLoginStateInvalid  loginUser : "+(currentUser == null));
		if (currentUser != null) {
			Log.i("GameService","LoginStateInvalid InvalidListener  : "+ (invalidListener == null));
			if (invalidListener == null) {
				return;
			}

			LoginStateListener listener = invalidListener.get();

			Log.i("GameService","LoginStateInvalid listener  : "+(listener == null));

			if (listener != null) {
				PlatformFacade.LoginSession loginSession = (PlatformFacade.LoginSession) listener;
				if (loginSession.listener != null) {
					loginSession.listener.handle(ctxt, loginSession);
				}
			}
		}
	}

	/**
	 * Holds the listener weakly, so this manager does not keep it alive; null clears it.
	 */
	public synchronized void setInvalidListener(LoginStateListener listener) {
		if (listener == null) {
			invalidListener = null;
		} else {
			invalidListener = new WeakReference<LoginStateListener>(listener);
		}
	}

	public TrackingListener callback;

	/**
	 * A null callback is ignored, so an installed callback cannot be removed through this method.
	 */
	public synchronized void setCallback(TrackingListener callback) {
		if (callback != null) {
			this.callback = callback;
		}
	}

	/**
	 * Forwards code and msg to the tracking callback when one is installed, and otherwise drops
	 * them.
	 */
	public synchronized void dispatchResult(int code, String msg) {
		if (callback != null) {
			callback.onTrack(code, msg);
		}
	}

}
