/*
 * Sends this device's fallback id and channel as the request Content. handleResponse is called
 * from ApiRequest.onResponse to read the answer. A zero code must carry both UID and AccessToken;
 * the user is then stored through LoginManager, and the passport is saved with the current time. A
 * missing field fails the request with a missing-field message.
 */
package app.login.task;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import android.text.TextUtils;

import app.network.ApiRequest;
import app.network.LoginConfig;
import app.network.Pair;
import common.util.ApkChannelReader;
import passport.session.LoginManager;
import passport.session.LoginUser;

/**
 * Guest login ("fast login", act 61): the server finds or makes the guest account of this device.
 * On 0 the user is made current and saved as a passport; on another code the answer's Content is
 * the delivered value (e.g. riskLevel/riskVerifyimg for 80031). Subclasses add fields for the
 * other login kinds.
 */
public class FastLoginTask extends ApiRequest<Object> {

	public FastLoginTask(Context context, String url, LoginConfig config) {
		super(context, url, config);
	}

	@Override
	public JSONObject buildParams(LoginConfig config) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("DeviceID", ApkChannelReader.getFallbackId(context));
		json.put("Channel", config.metaData.getChannel());
		return json;
	}

	@Override
	public boolean handleResponse(LoginConfig config, int resultCode, Pair<String, Object> result, JSONObject content) {
		if (resultCode != 0) {
			// Returning true with a nonzero code lets onResponse report the server's code and
			// message while handing Content to the caller.
			result.second = content;
			return true;
		}
		LoginUser user = LoginUser.fromJson(content);
		// Checked before anything is stored, so an incomplete answer leaves the current user
		// unchanged.
		if (TextUtils.isEmpty(user.userId)) {
			result.first = missingField("UID");
			return false;
		}
		if (TextUtils.isEmpty(user.credential)) {
			result.first = missingField("AccessToken");
			return false;
		}
		LoginManager manager = LoginManager.InstanceHolder.INSTANCE;
		manager.setLoginUser(context, user);
		manager.passportStore.savePassport(context, user, System.currentTimeMillis());
		result.first = "ok";
		result.second = user;
		return true;
	}
}
