/*
 * Finds the ZIP end-of-central-directory record at the end of an APK, takes the archive comment
 * that follows it, and parses that as a JSON object into a RequestConfig of the channel and all
 * entries as strings. readComment does the byte scanning, decode turns bytes into text after
 * inflating gzip data, and read ties both together and turns every failure into null.
 */
package app.channel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import app.util.RequestConfig;

/**
 * Reads the channel block written into the APK: the ZIP archive comment, holding a JSON object
 * such as {"channel":"90002","mtj":"key"}. Also decodes server answers (gzip or plain UTF-8).
 */
public class ApkChannelReader {

	/** End of central directory record: signature, then 18 bytes, then the comment length. */
	private static final int EOCD_SIGNATURE = 0x06054b50;
	private static final int EOCD_SIZE = 22;

	/**
	 * The channel ("channel" entry) and every entry as text, or null when the file is missing, has
	 * no comment or the comment is not such a JSON object.
	 */
	public static RequestConfig read(File apk) {
		// A missing path or a directory gives null without opening anything.
		if (apk == null || !apk.isFile()) {
			return null;
		}
		try {
			byte[] comment = readComment(apk);
			if (comment == null || comment.length == 0) {
				return null;
			}
			// Any failure from here on, including a comment that is not a JSON object, is caught
			// below and gives null.
			JSONObject json = new JSONObject(decode(comment));
			Map<String, String> params = new HashMap<String, String>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				params.put(key, json.optString(key));
			}
			// Without a channel entry the channel is the empty string.
			return new RequestConfig(json.optString("channel", ""), params);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readComment(File apk) throws IOException {
		RandomAccessFile file = new RandomAccessFile(apk, "r");
		try {
			long length = file.length();
			// A file shorter than one record cannot hold it.
			if (length < EOCD_SIZE) {
				return null;
			}
			// The comment is at most 65535 bytes, so the record starts within the last 64 KiB + 22.
			int window = (int) Math.min(length, 0xFFFF + EOCD_SIZE);
			byte[] tail = new byte[window];
			file.seek(length - window);
			file.readFully(tail);
			// Scans backward, so the record nearest the end is tried first.
			for (int i = window - EOCD_SIZE; i >= 0; i--) {
				int sig = (tail[i] & 0xff) | (tail[i + 1] & 0xff) << 8 | (tail[i + 2] & 0xff) << 16 | (tail[i + 3] & 0xff) << 24;
				if (sig != EOCD_SIGNATURE) {
					continue;
				}
				int commentLength = (tail[i + 20] & 0xff) | (tail[i + 21] & 0xff) << 8;
				// Accepted only when the comment ends exactly at the end of the file: with window
				// 65557, i = 65500 and length 35, 65500 + 22 + 35 = 65557 matches; signature bytes
				// that merely occur inside data or a comment are skipped.
				if (i + EOCD_SIZE + commentLength != window) {
					continue;
				}
				byte[] comment = new byte[commentLength];
				System.arraycopy(tail, i + EOCD_SIZE, comment, 0, commentLength);
				return comment;
			}
			return null;
		} finally {
			file.close();
		}
	}

	/** UTF-8 text of the bytes, inflated first when they are gzip data. */
	public static String decode(byte[] data) throws IOException {
		// gzip data starts with the bytes 0x1f 0x8b; anything else is taken as plain UTF-8.
		if (data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			data = out.toByteArray();
		}
		return new String(data, "utf-8");
	}
}
