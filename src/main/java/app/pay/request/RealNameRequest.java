/*
 * A request, act 90, that sends the user's real name and ID number to the server, with buildParams
 * making its JSON body.
 */
package app.pay.request;

import app.network.ApiRequest;
import app.network.LoginConfig;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Real-name authentication of the logged-in user. Status 0 means verified.
 */
public class RealNameRequest extends ApiRequest<Void> {

	public String accessToken;
	public String realName;
	public String idNumber;

	public RealNameRequest(Context context, String url, LoginConfig config) {
		super(context, url, config);
		// Dispatcher prints act in its log when the HTTP status is not 2xx.
		act = 90;
	}

	@Override
	public JSONObject buildParams(LoginConfig config) throws JSONException {
		final JSONObject json = new JSONObject();
		// AccessToken is left out when null. org.json's put with a null value removes the key, so
		// a null name or ID number is left out too.
		if (accessToken != null) {
			json.put("AccessToken", accessToken);
		}
		json.put("RealName", realName);
		json.put("IdCardNo", idNumber);
		return json;
	}
}
