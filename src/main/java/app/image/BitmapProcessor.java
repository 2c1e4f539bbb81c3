/*
 * Helpers that hand back the given bitmap unchanged; display also sets it on the ImageView first.
 */
package app.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class BitmapProcessor {

    public BitmapProcessor() {
    }

    public Bitmap passThrough(Bitmap bitmap) {
        return bitmap;
    }

    public Bitmap display(Bitmap bitmap, ImageView imageView) {
        imageView.setImageBitmap(bitmap);
        return bitmap;
    }

}
