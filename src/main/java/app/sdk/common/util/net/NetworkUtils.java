/*
 * Builds HttpURLConnection objects with the SDK's timeouts and upload settings but does not
 * connect them; writing the body and reading the answer are up to the caller.
 */
package app.sdk.common.util.net;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP connections that the SDK writes a request body to and reads the answer from.
 */
public final class NetworkUtils {

    /** Connect and read timeouts in milliseconds. */
    public static int connectTimeout = 15000;
    /**
     * Both timeouts are static and mutable, so a change applies to every connection opened
     * afterwards but not to ones already open.
     */
    public static int readTimeout = 15000;

    /**
     * An unconnected connection to url, set up for a body upload and an uncached answer.
     */
    public static HttpURLConnection openConnection(Context context, URL url) throws IOException {
        // openConnection does not touch the network; the connection is made only when the caller
        // writes or reads.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setDoInput(true);
        // With doOutput set, getting the output stream turns a default GET into a POST.
        connection.setDoOutput(true);
        // Bypasses any installed response cache, so each answer comes from the server.
        connection.setUseCaches(false);
        // HttpURLConnection follows redirects only within the same protocol, so an http-to-https
        // redirect is returned to the caller instead.
        connection.setInstanceFollowRedirects(true);
        return connection;
    }
}
