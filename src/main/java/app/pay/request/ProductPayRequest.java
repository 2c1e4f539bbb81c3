/*
 * Builds a product-payment request (act 80) that pairs the order's serial, amount and product id
 * with the app's package name and a token.
 */
package app.pay.request;

import app.pay.PayOrderInfo;
import app.network.ApiRequest;
import app.network.LoginConfig;
import app.network.Pair;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPayRequest extends ApiRequest<Void> {

	public String accessToken;
	public PayOrderInfo order;
	public String token;
	
	public ProductPayRequest(Context context, String url, LoginConfig config) {
		super(context, url, config);
		act = 80;
	}

	@Override
	public JSONObject buildParams(LoginConfig config) throws JSONException {
		
		final JSONObject json = new JSONObject();
		
		// order must be set before buildParams runs; accessToken is optional and omitted when
		// null.
		if (accessToken != null) {
			json.put("AccessToken", accessToken);
		}
		json.put("PayID", "1604");
		json.put("CpOrderSerial", order.orderId);
		json.put("BankMoney", String.valueOf(order.amount));
		json.put("PackageName", config.packageName);
		json.put("ProductId", order.productId);
		// In org.json, putting a null value removes the key, so a null token leaves Token out of
		// the body.
		json.put("Token", token);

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
