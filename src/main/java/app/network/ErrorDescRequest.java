/*
 * Requests the error description list and hands back its ErrorDescList object as the result on
 * success.
 */
package app.network;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public class ErrorDescRequest extends ApiRequest<JSONObject> {

	public ErrorDescRequest(Context context, String url, LoginConfig config) {
		super(context, url, config);
	}

	@Override
	public boolean handleResponse(LoginConfig config, int status, Pair<String, JSONObject> result, JSONObject json) {
		
		if (status == 0) {
			JSONObject errorList = json.optJSONObject("ErrorDescList");
			if (errorList == null) {
				// A success status without the list is reported as a failure, with a message
				// naming the field.
				result.first = missingField("ErrorDescList");
				return false;
			} else {
				result.first = "ok";
				result.second = errorList;
			}
		}
		// A non-zero status leaves result untouched and still returns true.
		return true;
	}

	@Override
	public String getUrl() {
		// Read on each call, so a later change to ApiConfig.unionUrl applies; an empty URL becomes
		// null.
		String url = ApiConfig.unionUrl;
		return !TextUtils.isEmpty(url) ? url : null;
	}
}
