/*
 * Turns an image uri into a buffered InputStream. getStream picks the Scheme from the uri prefix:
 * http and https go to download over the connection the subclass opens, and file uris are opened
 * as local paths. Failures are thrown rather than returned, and the caller closes the stream it
 * gets.
 */
package app.image;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import app.util.ApkChannelReader;

/**
 * Opens the stream of an image uri. Network uris are fetched through the connection the subclass
 * opens; file uris are read from disk.
 */
public abstract class ImageDownloader {

    public static final int BUFFER_SIZE = 32 * 1024;

    /** Uri schemes the loader can read. */
    public enum Scheme {
        HTTP("http"), HTTPS("https"), FILE("file"), UNKNOWN("");

        public final String scheme;
        public final String prefix;

        Scheme(String scheme) {
            this.scheme = scheme;
            this.prefix = scheme + "://";
        }

        public static Scheme ofUri(String uri) {
            if (uri != null) {
                for (Scheme s : values()) {
                    if (s != UNKNOWN && s.belongsTo(uri)) {
                        return s;
                    }
                }
            }
            return UNKNOWN;
        }

        public boolean belongsTo(String uri) {
            return uri.toLowerCase(Locale.US).startsWith(prefix);
        }

        /** "/sdcard/a.jpg" becomes "file:///sdcard/a.jpg". */
        public String wrap(String path) {
            return prefix + path;
        }

        /** Drops the scheme prefix: "file:///sdcard/a.jpg" becomes "/sdcard/a.jpg". */
        public String crop(String uri) {
            if (!belongsTo(uri)) {
                throw new IllegalArgumentException("URI [" + uri + "] doesn't have expected scheme [" + scheme + "]");
            }
            // The cut is made on the original uri by prefix length, so the rest keeps its case.
            return uri.substring(prefix.length());
        }
    }

    public abstract HttpURLConnection openConnection(String url) throws IOException;

    /**
     * Fetches a network image. Any answer other than 200 closes the connection and throws.
     */
    public InputStream download(String uri) throws IOException {
        HttpURLConnection connection = openConnection(uri);
        InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            // getInputStream throws on HTTP error answers, so the error stream is closed and the
            // connection dropped before rethrowing.
            ApkChannelReader.closeSilently(connection.getErrorStream());
            connection.disconnect();
            throw e;
        }
        // Reached only when getInputStream succeeded, so this rejects the remaining non-200
        // answers, such as 204.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            ApkChannelReader.closeSilently(in);
            connection.disconnect();
            throw new IOException("Image request failed with response code " + code);
        }
        return new BufferedInputStream(in, BUFFER_SIZE);
    }

    /** Stream of an http(s) or file uri; other schemes are not supported. */
    public InputStream getStream(String uri) throws IOException {
        Scheme scheme = Scheme.ofUri(uri);
        switch (scheme) {
            case HTTP:
            case HTTPS:
                return download(uri);
            case FILE:
                return new BufferedInputStream(new FileInputStream(scheme.crop(uri)), BUFFER_SIZE);
            default:
                throw new UnsupportedOperationException("Unsupported uri scheme: " + uri);
        }
    }
}
