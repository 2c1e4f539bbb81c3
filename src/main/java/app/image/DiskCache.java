/*
 * Bundles the options of one load from a Builder: scale type, decoding options and the postProcess
 * flag. A single BitmapProcessor serves as both postProcessor and displayer. BitmapDecoder copies
 * only inPreferredConfig from decodingOptions.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Display options of one load: how the image is decoded (scale type and BitmapFactory options),
 * whether the decoded bitmap is post-processed, and what shows it on the view.
 */
public class DiskCache {
    public final ImageScaleType scaleType;
    public final BitmapFactory.Options decodingOptions;
    public final boolean postProcess;
    public final BitmapProcessor postProcessor;
    public final BitmapProcessor displayer;

    /**
     * A null processor means the plain BitmapProcessor, used both to post-process and to display.
     */
    public DiskCache(Builder builder, BitmapProcessor processor) {
        if (processor == null) {
            processor = new BitmapProcessor();
        }
        this.scaleType = builder.scaleType;
        this.decodingOptions = builder.decodingOptions;
        this.postProcess = builder.postProcess;
        this.postProcessor = processor;
        this.displayer = processor;
    }

    public static class Builder {
        /**
         * The defaults are IN_SAMPLE_POWER_OF_2, ARGB_8888 and no post-processing. The builder's
         * options object is handed to every DiskCache built from it, so a later change to it
         * reaches them all.
         */
        public ImageScaleType scaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;
        public BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        public boolean postProcess = false;

        public Builder() {
            decodingOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }
    }
}
