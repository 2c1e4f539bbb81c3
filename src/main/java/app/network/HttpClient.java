/*
 * A minimal POST transport for Dispatcher. open makes the connection, post writes the body and
 * returns the status, and readBody drains the answer. Callers use the three in that order on one
 * connection and disconnect it themselves.
 */
package app.network;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HttpURLConnection transport: POSTs an encoded request body and reads the answer.
 */
public class HttpClient {

	/**
	 * No timeouts are set here, so HttpURLConnection's defaults apply.
	 */
	public HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		return connection;
	}

	/** Writes the body and returns the HTTP status. */
	public int post(HttpURLConnection connection, byte[] body) throws IOException {
		// Fixed-length mode sends the Content-Length up front and streams the body without
		// buffering all of it; writing a different number of bytes than body.length fails.
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = new BufferedOutputStream(connection.getOutputStream());
		try {
			out.write(body);
			out.flush();
		} finally {
			out.close();
		}
		return connection.getResponseCode();
	}

	public byte[] readBody(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			// Reads in 512-byte chunks until end of stream; an empty answer gives an empty array,
			// never null.
			byte[] chunk = new byte[512];
			int read;
			while ((read = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
		} finally {
			in.close();
		}
		return buffer.toByteArray();
	}
}
