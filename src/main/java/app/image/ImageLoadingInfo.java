/*
 * Bundles one load request: encoded URI, target view, size, display options, listener and lock,
 * plus a memory cache key computed once at construction and compared later against the view's
 * registered key.
 */
package app.image;

import android.net.Uri;
import android.widget.ImageView;

import java.util.concurrent.locks.ReentrantLock;

import app.util.ApkChannelReader;

public class ImageLoadingInfo {
    public final String uri;
    public final ImageView imageView;
    public final ImageSize imageSize;
    public final DiskCache displayOptions;
    public final ImageLoadingListener listener;
    public final ReentrantLock lock;
    public final String memoryCacheKey;

    public ImageLoadingInfo(String uri, ImageView imageView, ImageSize imageSize, DiskCache displayOptions, ImageLoadingListener listener, ReentrantLock lock) {
        // Alphanumerics and the listed characters stay unescaped, so an already encoded "%20" is
        // kept as is instead of becoming "%2520".
        this.uri = Uri.encode(uri, "@#&=*+-_.,:!?()/~'%");
        this.imageView = imageView;
        this.imageSize = imageSize;
        this.displayOptions = displayOptions;
        this.listener = listener;
        this.lock = lock;
        // The key is built from the raw uri argument, not the encoded field.
        this.memoryCacheKey = ApkChannelReader.createMemoryCacheKey(uri, imageSize, displayOptions);
    }
}
