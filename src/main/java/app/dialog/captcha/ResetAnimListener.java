/*
 * When its animation ends, hands the view to the CaptchaDialog.MatchListener stored as the view's
 * matchListener, so the failure path (reset, doLogin code 2, dismiss) runs; a listener of any
 * other type throws ClassCastException.
 */
package app.dialog.captcha;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.baidu.game.widget.swipecaptchaview.SwipeCaptchaView;

public class ResetAnimListener extends AnimatorListenerAdapter {

    public final SwipeCaptchaView view;

    public ResetAnimListener(SwipeCaptchaView view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        ((CaptchaDialog.MatchListener) view.matchListener).matchFailed(view);
    }

}
