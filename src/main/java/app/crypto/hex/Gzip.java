/*
 * Gzip-compresses a byte array in memory and returns the result as single-line Base64 text; the
 * stream is closed before the bytes are read so the gzip trailer is written.
 */
package app.crypto.hex;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip for text sent inside JSON: the compressed bytes as Base64 (no line breaks).
 */
public class Gzip {

	public static String compress(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}
}
