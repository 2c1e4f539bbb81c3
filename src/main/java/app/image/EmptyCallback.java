/*
 * No-op ImageLoadingListener: each callback ignores its call, for callers that want no loading
 * notifications.
 */
package app.image;

import android.graphics.Bitmap;

public class EmptyCallback implements ImageLoadingListener {

    public EmptyCallback() {
    }

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingComplete(Bitmap bitmap) {

    }

    @Override
    public void onLoadingCancelled() {

    }

    @Override
    public void onLoadingFailed() {

    }

}
