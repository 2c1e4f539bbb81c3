/*
 * Maps an ImageView's scale type onto two fit modes: scale types that keep the whole image visible
 * give FIT_INSIDE, and every other type gives CROP.
 */
package app.image;

import android.widget.ImageView;

/**
 * 图片的适应模式，用于描述外层，内层的适应细节
 */
public enum FitMode {
    FIT_INSIDE, // 内接
    CROP // 裁剪

    ;

    /**
     * 从ImageView的ScaleType解析出FitMode
     */
    public static FitMode fromView(ImageView view) {

        ImageView.ScaleType scaleType = view.getScaleType();
        switch (scaleType) {
            case FIT_CENTER:
            case FIT_XY:
            case FIT_START:
            case FIT_END:
            case CENTER_INSIDE:
                return FIT_INSIDE;

            case CENTER:
            case CENTER_CROP:
            case MATRIX:
            // CENTER, CENTER_CROP, MATRIX and any type not listed above fall through to the CROP
            // return below.
            default:
        }
        return CROP;
    }
}
