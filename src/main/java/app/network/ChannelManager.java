/*
 * Resolves the distribution channel id. loadChannel first reads the cached value from the private
 * file bdp_channel, then lets the channel that ApkChannelReader reads from the installed APK win,
 * rewriting the file when the two differ. getChannel falls back to "90001" while nothing is
 * loaded. getApkMetaValue reads other named values from the same APK data.
 */
package app.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import app.channel.ApkChannelReader;
import app.util.RequestConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ChannelManager {
	
	public String channel;
	
	public String getChannel() {
		// An empty channel and a null one (before loadChannel runs) both yield the default.
		return TextUtils.isEmpty(channel) ? "90001" : channel;
	}
	
	public void loadChannel(Context context) {
		
		String channel = "";
		InputStream fis = null;
		
		try {
			
			fis = context.openFileInput("bdp_channel");
			byte[] buffer = new byte[256];
			// Reads at most 256 bytes. On a missing file, or an empty one (read returns -1 and a
			// negative length throws), the exception is caught and channel stays "".
			int len = fis.read(buffer);
			channel = new String(buffer, 0, len, "utf-8").trim();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		this.channel = channel;
		
		// The channel embedded in the APK replaces the cached one when they differ
		String path = getApkPath(context);
		String channelLast;
		if (!TextUtils.isEmpty(path)) {
			RequestConfig reader = ApkChannelReader.read(new File(path));
			// A null reader means the APK gave no channel data, so the default is used.
			channelLast = reader != null ? reader.key : "90001";
		} else {
			channelLast = "90001";
		}
		
		if (!TextUtils.isEmpty(channelLast)) {
			if (!channelLast.equals(this.channel)) {
				this.channel = channelLast;
				saveChannel(context, channelLast);
			}
		} else {
			this.channel = "90001";
			saveChannel(context, "90001");
		}
	}
	
	public static boolean saveChannel(Context context, String channel) {
		
		FileOutputStream fos = null;
		
		try {
			fos = context.openFileOutput("bdp_channel", Context.MODE_PRIVATE);
			fos.write(channel.getBytes("utf-8"));
			fos.flush();
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Returns null if the application info or its sourceDir is unavailable; any throwable is
	 * swallowed.
	 */
	public static String getApkPath(Context context) {
		String path = null;
		try {
			final ApplicationInfo app = context.getApplicationInfo();
			if (app != null) {
				path = app.sourceDir;
			}
		} catch (Throwable e) {}
		return path;
	}

	public String getApkMetaValue(Context context, String key) {
		
		String path = null;
		try {
			final ApplicationInfo app = context.getApplicationInfo();
			if (app != null) {
				path = app.sourceDir;
			}
		} catch (Throwable e) {}
		
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		
		File file = new File(path);
		RequestConfig reader = ApkChannelReader.read(file);
		
		// Null when the APK path, the channel data or the key is absent.
		return reader == null ? null : reader.params.get(key);
	}
}
