/*
 * Keeps a local copy of server error descriptions. VersionCheckTask compares a wanted version with
 * the one saved under "cev" in bdp_pref and requests the list only when they differ.
 * VersionCheckCallback then writes the list to the private file bdp_error and records the version.
 * readErrorCache and getMessageByCode turn a code into a message from that file, and the static
 * read and write are synchronized on the class so they don't interleave.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.FileOutputStream;

import org.json.JSONObject;

public class ErrorCache extends JsonStreamReader {
	
	public class VersionCheckTask implements Runnable {

		public String version;
		public Context context;
		
		// Enclosing instance, used by VersionCheckCallback to store the version
		public final ErrorCache errorCache = ErrorCache.this;
		
		public VersionCheckTask(Context context, String version) {
			this.version = version;
			this.context = context;
		}

		public static Context getContext(VersionCheckTask task) {
			return task.context;
		}

		@Override
		public void run() {
			
			// The cached version is parsed as an int, so "5" matches a cached 5 but "05" does not
			// and triggers a request.
			if (version.equals(String.valueOf(getCachedVersion(context)))) {
				return;
			}
			
			final ApiRequest<JSONObject> request = new ErrorDescRequest(context, ApiConfig.unionUrl, LoginConfig.SingletonHolder.instance);
			request.setMode(0);
			request.act = 14;
			Dispatcher.getInstance().send(request, new VersionCheckCallback(this));
		}
	}
	
	public static String getMessageByCode(JSONObject json, int code) {
		// The code is looked up as a string key, e.g. 1003 reads "1003". An empty value falls back
		// to "Default", and the result is null if that is missing too.
		String message = json.optString(String.valueOf(code));
		if (!TextUtils.isEmpty(message)) {
			return message;
		}
		return json.optString("Default", null);
	}
	
	public static synchronized JSONObject readErrorCache(Context context) {
		JSONObject json = null;
		try {
			// Returns null if the file is missing or not valid JSON.
			json = JsonStreamReader.readJson(context.openFileInput("bdp_error"), false);
		} catch (Exception e) {}
		return json;
	}
	
	public int getCachedVersion(Context context) {
		String version = context.getSharedPreferences("bdp_pref", Context.MODE_PRIVATE).getString("cev", "0");
		try {
			// A missing key gives "0", and an unparsable value also yields 0.
			return Integer.parseInt(version);
		} catch (Exception e) {}
		return 0;
	}
	
	public void setCachedVersion(Context context, String version) {
		final SharedPreferences.Editor editor = context.getSharedPreferences("bdp_pref", Context.MODE_PRIVATE).edit();
		editor.putString("cev", version);
		// commit writes synchronously, so the version is on disk before the method returns.
		editor.commit();
	}
	
	public static synchronized boolean writeErrorCache(Context context, JSONObject json) {
		
		boolean success = false;
		
		try (FileOutputStream fos = context.openFileOutput("bdp_error", Context.MODE_PRIVATE)) {
			byte[] data = json.toString().getBytes("utf-8");
			fos.write(data);
			fos.close();
			success = true;
		} catch (Exception e) {}
		
		// Replaces any previous file; returns false on any exception.
		return success;
	}
}
