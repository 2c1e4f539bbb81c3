/*
 * Builds a coin-payment request (act 81) from a PayOrderInfo. It sends fixed pay type and pay id
 * values alongside the order's serial, amount, uid, currency and extra info.
 */
package app.pay.request;

import app.pay.PayOrderInfo;
import app.network.ApiRequest;
import app.network.LoginConfig;
import app.network.Pair;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the coin payment body. handleResponse always returns true; only status 0 sets result.first
 * to "ok".
 */
public class CoinPayRequest extends ApiRequest<Void> {

	public String accessToken;
	public PayOrderInfo order;

	public CoinPayRequest(Context context, String url, LoginConfig config) {
		super(context, url, config);
		act = 81;
	}
	
	@Override
	public JSONObject buildParams(LoginConfig config) throws JSONException {
		
		final JSONObject json = new JSONObject();
		
		// The access token is optional and is left out of the body when null.
		if (accessToken != null) {
			json.put("AccessToken", accessToken);
		}
		
		json.put("PayType", "10008");
		json.put("PayID", "1604");
		// order must be set before buildParams runs, since its fields are read without a null
		// check.
		json.put("CooperatorOrderSerial", order.orderId);
		json.put("MerchandiseName", "\u91d1\u5e01");
		// Both amounts carry the same value as text, e.g. amount 500 gives "500" for each; CpUid
		// and Uid likewise both carry the order's uid.
		json.put("TotalAmount", String.valueOf(order.amount));
		json.put("BankAmount", String.valueOf(order.amount));
		json.put("CpRate", "1");
		json.put("CpUid", String.valueOf(order.uid));
		json.put("Uid", String.valueOf(order.uid));
		json.put("ActionInfo", "");
		json.put("MergePayment", "");
		json.put("CallbackURL", "");
		json.put("CurrencyCode", order.currencyCode);
		json.put("ExtInfo", order.extInfo);
		
		return json;
	}

	@Override
	public boolean handleResponse(LoginConfig config, int status, Pair<String, Void> result, JSONObject json) {
		
		if (status == 0) {
			result.first = "ok";
		}
		return true;
	}

}
