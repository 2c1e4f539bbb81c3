/*
 * Update listener that switches whether the SwipeCaptchaView draws its piece, based on the
 * animated float value, and redraws it on every frame.
 */
package app.dialog.captcha;

import android.animation.ValueAnimator;
import android.util.Log;

import com.baidu.game.widget.swipecaptchaview.SwipeCaptchaView;

public class SwipeFlagListener implements ValueAnimator.AnimatorUpdateListener {

    public final SwipeCaptchaView view;

    public SwipeFlagListener(SwipeCaptchaView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        Log.d(SwipeCaptchaView.TAG, "onAnimationUpdate: " + value);
        // Values below 0.5 hide the piece and all others show it, so an animator crossing 0.5
        // flips the piece off or on; for example, 0.3 hides it and 0.7 shows it.
        if (value < 0.5f) {
            SwipeCaptchaView.setDrawPiece(view, false);
        } else {
            SwipeCaptchaView.setDrawPiece(view, true);
        }
        view.invalidate();
    }

}
