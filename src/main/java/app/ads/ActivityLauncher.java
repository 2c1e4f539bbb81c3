/*
 * Starts a configured activity for a result and passes on the caller's intent extras. Each launch
 * takes a fresh request code from a counter that all instances share, and stores it in
 * requestCode. The transition animation comes from the two fields when both are set, and is a fade
 * otherwise.
 */
package app.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import passport.session.ResultCallback;

public class ActivityLauncher implements Launcher {

    public ResultCallback callback;

    public int requestCode;

    public static int nextRequestCode = 1000;

    public Class<?> targetActivity;

    public ActivityLauncher(ResultCallback callback, Class<?> activityClass) {
        this.callback = callback;
        this.targetActivity = activityClass;
    }

    public int enterAnim = 0;
    public int exitAnim = 0;

    public void launch(Activity activity) {
        // The counter is incremented before use, so from its start of 1000 the first launch uses
        // 1001 and the next uses 1002.
        requestCode = ++nextRequestCode;
        Intent intent = new Intent();
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setClass(activity, targetActivity);
        activity.startActivityForResult(intent, requestCode);
        // Custom animations apply only when both ids are nonzero. If either is 0, the platform
        // fade pair is used.
        if (enterAnim != 0 && exitAnim != 0) {
            activity.overridePendingTransition(this.enterAnim, this.exitAnim);
        } else {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
