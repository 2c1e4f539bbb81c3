/*
 * Handles the success animation of a SwipeCaptchaView: the success flag is raised when the
 * animation starts, and when it ends the dialog is finished through the MatchListener stored on
 * the view.
 */
package app.dialog.captcha;

import app.login.view.LoginSelectView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.baidu.game.widget.swipecaptchaview.SwipeCaptchaView;

public class SwipeEndListener extends AnimatorListenerAdapter {

    public final SwipeCaptchaView view;

    public SwipeEndListener(SwipeCaptchaView view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        SwipeCaptchaView.setShowSuccess(view, true);
    }

    @Override
    public void onAnimationEnd(Animator animation) {

        CaptchaDialog.MatchListener listener = (CaptchaDialog.MatchListener) view.matchListener;
        // The bar is disabled first so that no new drag can start while result code 1 goes to
        // doLogin and the dialog closes; both view flags are cleared afterwards, taking the view
        // out of success and match mode.
        listener.captchaDialog.dragBar.setEnabled(false);
        CaptchaDialog.MatchCallback callback = listener.captchaDialog.callback;
        if (callback != null) {
            LoginSelectView loginSelectView = ((LoginSelectView.ControllerListener) callback).loginSelectView;
            loginSelectView.doLogin(loginSelectView.currentClient, 1);
        }
        listener.captchaDialog.dismiss();

        SwipeCaptchaView.setShowSuccess(view, false);
        SwipeCaptchaView.setMatchMode(view, false);
    }

}
