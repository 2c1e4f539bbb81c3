/*
 * Update listener that copies the animator's current integer into the view's shineLeft and
 * redraws, so each frame is painted at the new position; the animator must produce Integer values
 * or the cast throws.
 */
package app.dialog.captcha;

import android.animation.ValueAnimator;

import com.baidu.game.widget.swipecaptchaview.SwipeCaptchaView;

public class SwipeValueListener implements ValueAnimator.AnimatorUpdateListener {

    public final SwipeCaptchaView view;

    public SwipeValueListener(SwipeCaptchaView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.shineLeft = (Integer) animation.getAnimatedValue();
        view.invalidate();
    }

}
