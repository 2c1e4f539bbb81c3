/*
 * Runs on the UI thread after a load and shows the bitmap only if ImageLoader still maps the view
 * to this request's memoryCacheKey. A view reused for another uri gets nothing, and the listener
 * hears onLoadingCancelled.
 */
package app.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Posted to the UI thread once a bitmap is ready. It shows the bitmap only if the view is still
 * bound to the same request; otherwise the load counts as cancelled.
 */
public class BitmapDisplayTask implements Runnable {
    public final Bitmap bitmap;
    public final ImageLoadingInfo loadingInfo;

    public BitmapDisplayTask(Bitmap bitmap, ImageLoadingInfo loadingInfo) {
        this.bitmap = bitmap;
        this.loadingInfo = loadingInfo;
    }

    @Override
    public void run() {
        ImageView imageView = loadingInfo.imageView;
        ImageLoader loader = ImageLoader.getInstance();
        if (!loadingInfo.memoryCacheKey.equals(loader.getUriForView(imageView))) {
            loadingInfo.listener.onLoadingCancelled();
            return;
        }
        // Display happens before onLoadingComplete, so the listener sees the bitmap already on the
        // view.
        loadingInfo.displayOptions.displayer.display(bitmap, imageView);
        // The request is done, so the view no longer waits for this key.
        loader.viewUrls.remove(imageView.hashCode());
        loadingInfo.listener.onLoadingComplete(bitmap);
    }
}
