/*
 * Callbacks the load tasks post through their Handler, so they run on that Handler's thread.
 */
package app.image;

import android.graphics.Bitmap;

public abstract interface ImageLoadingListener {

    public abstract void onLoadingStarted();

    public abstract void onLoadingComplete(Bitmap bitmap);

    public abstract void onLoadingCancelled();

    public abstract void onLoadingFailed();
}
