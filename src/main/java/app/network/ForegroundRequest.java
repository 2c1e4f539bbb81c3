/*
 * Builds the foreground-status request (act 70) and handles its reply. buildParams sends the
 * access token and a 1/0 Foreground flag. The flag is 1 only when the running-process list shows
 * this package at foreground importance and ThreadPools.isAppForeground also agrees. On result
 * code 0, handleResponse posts OnlineTime to the LoginManager singleton, but only when quitDialog
 * is present and true. The URL is read from the shared ApiConfig.unionUrl each time getUrl is
 * called, so it follows whatever value SessionRequest last stored there.
 */
package app.network;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import passport.session.LoginManager;
import app.sdk.diagnostics.ThreadPools;
import common.util.ApkChannelReader;

public class ForegroundRequest extends ApiRequest<Void> {

    /**
     * Set by the caller before buildParams runs. If it is null, org.json's put removes the key, so
     * no AccessToken field is sent.
     */
    public String accessToken;

    public ForegroundRequest(Context context, String url, LoginConfig config) {
        super(context, url, config);
        // act tells the base class which action this request is; SessionRequest.create uses 1.
        act = 70;
    }

    @Override
    public JSONObject buildParams(LoginConfig config) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("AccessToken", accessToken);
        Context context = this.context;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        // Stays null when the service is unavailable, and the flag then stays false.
        List<ActivityManager.RunningAppProcessInfo> processes = null;
        if ( activityManager != null) {
            processes =  activityManager.getRunningAppProcesses();
        }
        boolean isForeGround = false;
        if (processes != null) {
            Iterator it = processes.iterator();
            // Stops at the first process that matches both name and foreground importance. A
            // process with the same name but lower importance does not stop the search.
            while (true) {
                if (it.hasNext()) {
                    ActivityManager.RunningAppProcessInfo runningAppProcessInfo =
                            (ActivityManager.RunningAppProcessInfo) it.next();
                    if (runningAppProcessInfo.processName.equals(context.getPackageName()) &&
                            runningAppProcessInfo.importance ==
                            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        isForeGround = true;
                        break;
                    }
                } else {
                    isForeGround = false;
                    break;
                }
            }
        }
        // Both checks must agree. If the process list says foreground but isAppForeground returns
        // false, 0 is sent.
        obj.put("Foreground",
                isForeGround && ThreadPools.isAppForeground(this.context) ? 1 : 0);
        return obj;
    }

    @Override
    public String getUrl() {
        // An empty unionUrl gives null here instead of a default address.
        if (!TextUtils.isEmpty(ApiConfig.unionUrl)) {
            return ApiConfig.unionUrl;
        }
        return null;
    }

    @Override
    public boolean handleResponse(LoginConfig config, int resultCode, Pair<String, Void> p,
                                     JSONObject responseContent) {
        // Any other result code leaves p.first untouched, yet the method still returns true.
        if (resultCode == 0) {
            Number num = ApkChannelReader.optNumber(responseContent, "OnlineTime");
            Boolean flag = null;
            Object obj = responseContent.opt("quitDialog");
            // Only a real JSON boolean is accepted, so a string "true" leaves flag null and
            // nothing is posted.
            if (obj != null && !obj.equals(JSONObject.NULL) && obj instanceof Boolean) {
                flag = (Boolean)obj;
            }
            if (num != null && flag != null && flag.booleanValue()) {
                LoginManager.InstanceHolder.INSTANCE.postResult(num.longValue());
            }
           p.first = "ok";
        }
        return true;
    }
}
