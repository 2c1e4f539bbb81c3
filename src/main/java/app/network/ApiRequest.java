/*
 * Base of the server calls; subclasses set act and override buildParams and handleResponse.
 * encode() builds the body and prepareConnection sets the headers and timeouts. onResponse parses
 * the answer, stores resultCode and resultMessage on the request and hands the value to the
 * callback through deliver. A decode, decrypt or handleResponse failure instead sets code
 * Integer.MIN_VALUE with a message prefixed by the act, then delivers null.
 */
package app.network;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.hex.HexCodec;
import passport.session.ResultCallback;

/**
 * One call to the platform server. The body is this JSON envelope:
 * {"AppID", "Act", "SessionID", "Mode", "Content"}, where Content is the buildParams object, sent
 * as it is (MODE_PLAIN) or as the hex of its AES encryption with getKey() (MODE_ENCRYPTED). The
 * answer is {"ResultCode", "ResultMsg", "Content"}; a string Content is decrypted with getKey().
 */
public class ApiRequest<T> {

	public static final int MODE_PLAIN = 0;
	public static final int MODE_ENCRYPTED = 1;

	public final Context context;
	public final String url;
	public final LoginConfig config;

	/** The action code: which server call this is. */
	public int act;
	public int mode = MODE_ENCRYPTED;
	/** Higher runs first in Dispatcher's queue. */
	public int priority;
	/** Connect and read timeout, in seconds. */
	public int timeout = 30;

	/**
	 * Stays Integer.MIN_VALUE until onResponse sets it; the same value also marks local failures
	 * such as a decode error.
	 */
	public int resultCode = Integer.MIN_VALUE;
	public String resultMessage;
	public ResultCallback<T> callback;

	public ApiRequest(Context context, String url, LoginConfig config) {
		this.context = context;
		this.url = url;
		this.config = config;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getUrl() {
		return url;
	}

	/** The request's own fields, sent as Content. */
	public JSONObject buildParams(LoginConfig config) throws JSONException {
		return new JSONObject();
	}

	/**
	 * Reads the answer's Content for the given ResultCode. result.first is the message for a code
	 * of 0 and result.second the value delivered. Returning false fails the request with
	 * result.first as the message.
	 */
	public boolean handleResponse(LoginConfig config, int resultCode, Pair<String, T> result, JSONObject content) {
		if (resultCode == 0) {
			result.first = "ok";
		}
		return true;
	}

	/** The AES key of the current session, or null without one. */
	public byte[] getKey() {
		SessionData session = config == null ? null : config.getSessionInfo();
		return session == null ? null : session.aesKey;
	}

	/** The request body, or null when it cannot be built. */
	public byte[] encode() {
		try {
			JSONObject params = buildParams(config);
			if (params == null) {
				params = new JSONObject();
			}
			SessionData session = config == null ? null : config.getSessionInfo();
			JSONObject envelope = new JSONObject();
			envelope.put("AppID", config == null ? "" : String.valueOf(config.appId));
			envelope.put("Act", act);
			envelope.put("SessionID", session == null || session.sessionId == null ? "" : new String(session.sessionId, "utf-8"));
			if (mode == MODE_ENCRYPTED) {
				byte[] key = getKey();
				// Encrypted mode needs the session key; without one no body can be built and null
				// is returned, as for any exception below.
				if (key == null) {
					return null;
				}
				byte[] data = common.util.ApkChannelReader.aesEncrypt(key, params.toString().getBytes("utf-8"));
				envelope.put("Mode", MODE_ENCRYPTED);
				envelope.put("Content", HexCodec.bytesToHex(data));
			} else {
				envelope.put("Mode", MODE_PLAIN);
				// Plain mode nests the JSON object itself, while encrypted mode sends a hex
				// string; onResponse tells the two apart by the type of Content.
				envelope.put("Content", params);
			}
			return envelope.toString().getBytes("utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void prepareConnection(HttpURLConnection connection) {
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		connection.setRequestProperty("Accept-Encoding", "gzip");
		// timeout is in seconds and these setters take milliseconds, so the default 30 becomes
		// 30000.
		connection.setConnectTimeout(timeout * 1000);
		connection.setReadTimeout(timeout * 1000);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
	}

	/** Parses the answer body, runs handleResponse and delivers the outcome. */
	public void onResponse(byte[] data) {
		int code;
		String serverMessage;
		JSONObject content;
		try {
			JSONObject answer = new JSONObject(app.channel.ApkChannelReader.decode(data));
			code = answer.getInt("ResultCode");
			// A missing ResultMsg stays null, so the code path below can fall back to the stored
			// error table.
			serverMessage = answer.optString("ResultMsg", null);
			Object body = answer.opt("Content");
			// Content may be an object (plain), a non-empty hex string (encrypted), or absent or
			// empty, which gives handleResponse an empty object.
			if (body instanceof JSONObject) {
				content = (JSONObject) body;
			} else if (body instanceof String && !TextUtils.isEmpty((String) body)) {
				byte[] key = getKey();
				if (key == null) {
					onFailure(Integer.MIN_VALUE, buildMessage("no key to decrypt Content"));
					deliver(null);
					return;
				}
				byte[] plain = common.util.ApkChannelReader.aesDecrypt(key, HexCodec.hexToBytes((String) body));
				content = new JSONObject(new String(plain, "utf-8"));
			} else {
				content = new JSONObject();
			}
		} catch (Exception e) {
			onFailure(Integer.MIN_VALUE, buildMessage("decode error"));
			deliver(null);
			return;
		}

		Pair<String, T> out = new Pair<String, T>(null, null);
		boolean ok;
		// A throwing handleResponse is treated like one returning false, with the exception text
		// as the message.
		try {
			ok = handleResponse(config, code, out, content);
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
			out.first = buildMessage(e.toString());
		}
		if (!ok) {
			onFailure(Integer.MIN_VALUE, out.first);
			deliver(null);
			return;
		}
		// The server code is stored only after handleResponse succeeds, so a nonzero code still
		// reaches the callback with out.second as its value.
		resultCode = code;
		if (code == 0) {
			resultMessage = out.first;
		} else if (!TextUtils.isEmpty(serverMessage)) {
			resultMessage = serverMessage;
		} else {
			// No text from the server: the stored error description table gives one.
			JSONObject table = context == null ? null : ErrorCache.readErrorCache(context);
			// With no stored table the code is formatted instead: act 61 with code 1002 gives "act
			// 61: error 1002".
			resultMessage = table == null ? formatMessage("error %d", code) : ErrorCache.getMessageByCode(table, code);
		}
		deliver(out.second);
	}

	public void onFailure(int code, String message) {
		resultCode = code;
		resultMessage = message;
	}

	/**
	 * A request with no callback still keeps resultCode and resultMessage, which TaskRunner reads
	 * after dispatch.
	 */
	public void deliver(T value) {
		if (callback != null) {
			callback.onResult(resultCode, resultMessage, value);
		}
	}

	public String buildMessage(String message) {
		return "act " + act + ": " + message;
	}

	public String formatMessage(String format, Object... args) {
		return buildMessage(String.format(Locale.US, format, args));
	}

	public String missingField(String name) {
		return buildMessage("missing field " + name);
	}

	public String invalidField(String name) {
		return buildMessage("invalid field " + name);
	}
}
