package app.image;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 以Http请求的方式对指定的URL进行连接
 */
public class HttpConnector extends ImageDownloader {

    /**
     * Timeouts in milliseconds. They are read on each openConnection, so changes apply to later
     * connections.
     */
    public int connectTimeout = 5000;
    public int readTimeout = 20000;

    public HttpURLConnection openConnection(String url) throws IOException {
        // Keeps URL delimiters and '%' unescaped, so existing escapes aren't double-encoded, while
        // spaces and non-ASCII get percent-encoded.
        url = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection;
    }
}
