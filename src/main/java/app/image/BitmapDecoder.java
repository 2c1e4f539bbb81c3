/*
 * Decodes an image in two passes, each over a freshly opened stream from ImageDownloader. A
 * bounds-only pass reads the source size, and computeSampleSize turns that size and the target
 * into an inSampleSize. A second pass then decodes the pixels with that sample size and the
 * preferred config from the options. For EXACTLY and EXACTLY_STRETCHED the result goes through
 * scaleExactly, which may replace the bitmap and recycle the old one.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;

import app.util.ApkChannelReader;

/**
 * Decodes the image of one uri for a target size: the bounds are read first, the sample size is
 * chosen from the scale type, and the EXACTLY types then scale the result to the target.
 */
public class BitmapDecoder {
    public final String uri;
    public final ImageDownloader downloader;
    public final DiskCache options;

    public BitmapDecoder(String uri, ImageDownloader downloader, DiskCache options) {
        this.uri = uri;
        this.downloader = downloader;
        this.options = options;
    }

    /**
     * Returns null when the stream holds no decodable image.
     */
    public Bitmap decode(ImageSize targetSize, ImageScaleType scaleType, FitMode fitMode) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = downloader.getStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            ApkChannelReader.closeSilently(in);
        }
        // If no image could be read, the bounds stay unset and are not positive, so null is
        // returned before a second download.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        if (options != null && options.decodingOptions != null) {
            decodeOptions.inPreferredConfig = options.decodingOptions.inPreferredConfig;
        }
        decodeOptions.inSampleSize = computeSampleSize(bounds.outWidth, bounds.outHeight, targetSize, scaleType, fitMode);

        // The bounds pass consumed and closed the first stream, so the uri is opened again, which
        // for a network uri means a second download.
        Bitmap bitmap;
        in = downloader.getStream(uri);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
        } finally {
            ApkChannelReader.closeSilently(in);
        }
        if (bitmap == null) {
            return null;
        }
        if (scaleType == ImageScaleType.EXACTLY || scaleType == ImageScaleType.EXACTLY_STRETCHED) {
            bitmap = scaleExactly(bitmap, targetSize, scaleType, fitMode);
        }
        return bitmap;
    }

    /**
     * Power-of-2 types halve the size while it stays at least the target (both sides for CROP,
     * either side for FIT_INSIDE); the other types take the integer ratio. Never below 1.
     */
    public static int computeSampleSize(int srcWidth, int srcHeight, ImageSize targetSize, ImageScaleType scaleType, FitMode fitMode) {
        int targetWidth = Math.max(1, targetSize.width);
        int targetHeight = Math.max(1, targetSize.height);
        boolean powerOf2 = scaleType == ImageScaleType.POWER_OF_2 || scaleType == ImageScaleType.IN_SAMPLE_POWER_OF_2;
        int scale = 1;
        if (powerOf2) {
            int w = srcWidth;
            int h = srcHeight;
            if (fitMode == FitMode.FIT_INSIDE) {
                // Example FIT_INSIDE, source 1000x400, target 100x100: it halves to 500x200 (scale
                // 2), 250x100 (4) and 125x50 (8), then stops because 62 and 25 are both below 100,
                // giving 8.
                while (w / 2 >= targetWidth || h / 2 >= targetHeight) {
                    w /= 2;
                    h /= 2;
                    scale *= 2;
                }
            } else {
                // The same 1000x400 into 100x100 here: 500x200 (2), then 250x100 (4), then 125
                // passes but 50 fails the height test, giving 4, so both sides stay at least the
                // target.
                while (w / 2 >= targetWidth && h / 2 >= targetHeight) {
                    w /= 2;
                    h /= 2;
                    scale *= 2;
                }
            }
        } else if (fitMode == FitMode.FIT_INSIDE) {
            // Integer ratios truncate: 1000x400 into 300x300 gives 3 and 1. FIT_INSIDE takes the
            // larger, 3; the other branch takes 1. A ratio of 0 from a smaller source is raised to
            // 1 below.
            scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight);
        } else {
            scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight);
        }
        return Math.max(scale, 1);
    }

    /**
     * EXACTLY only shrinks to the target; EXACTLY_STRETCHED also enlarges. FIT_INSIDE keeps the
     * whole image within the target, CROP covers it.
     */
    public static Bitmap scaleExactly(Bitmap bitmap, ImageSize targetSize, ImageScaleType scaleType, FitMode fitMode) {
        float widthScale = (float) targetSize.width / bitmap.getWidth();
        float heightScale = (float) targetSize.height / bitmap.getHeight();
        float scale = fitMode == FitMode.FIT_INSIDE ? Math.min(widthScale, heightScale) : Math.max(widthScale, heightScale);
        // Returns the bitmap as it is for a non-positive scale, for an exact fit, or for
        // enlargement unless EXACTLY_STRETCHED. Example: 250x100 into a 100x100 FIT_INSIDE target
        // gives min(0.4, 1.0) = 0.4.
        if (scale <= 0f || scale == 1f || (scale > 1f && scaleType != ImageScaleType.EXACTLY_STRETCHED)) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back its source unchanged, so the source is recycled only when a
        // new bitmap was made, and the returned one is never recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
