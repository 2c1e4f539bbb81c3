/*
 * Reads a whole stream into a JSONObject, decoding network payloads with ApkChannelReader.decode
 * and treating file data as UTF-8. It also exposes a shared executor taken from ThreadPools.
 */
package app.network;

import app.channel.ApkChannelReader;
import app.sdk.diagnostics.ThreadPools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class JsonStreamReader {
	
	public static ExecutorService executor = ThreadPools.getExecutor();
	
	public static JSONObject readJson(InputStream ins, boolean fromNet) {

		JSONObject jo = null;
		ByteArrayOutputStream bos;
		final byte[] buffer = new byte[128];
		
		// The stream is closed on exit; any read, decode or parse error yields null rather than
		// throwing.
		try (ins) {
			bos = new ByteArrayOutputStream();
			int len;
			do {
				len = ins.read(buffer);
				if (len != -1) {
					bos.write(buffer, 0, len);
				}
			} while (len != -1);
			ins.close();
			
			final String json = fromNet ? ApkChannelReader.decode(bos.toByteArray()) : new String(bos.toByteArray(), "utf-8");
			jo = new JSONObject(json);
		} catch (Exception e) {}
		
		return jo;
	}

}
