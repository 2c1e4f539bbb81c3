/*
 * Runs one handed-over launcher as an invisible step between the caller and a screen. onCreate
 * takes the launcher from the static slot and launches it once. onActivityResult matches the
 * request code, clears the slot if it still holds this launcher, converts the result with deliver
 * and finishes. ConcertActivity also uses deliver and cancelCode.
 */
package com.baidu.game.unisdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import app.ads.ActivityLauncher;
import app.ads.BaseActivity;

/**
 * Invisible go-between started by the public calls. It runs the launcher left in {@link #pendingLauncher}, waits
 * for the started screen's result and hands the intent_key_callback_* extras to the launcher's
 * callback, then finishes.
 */
public class AssistActivity extends BaseActivity {

    /** Launcher set by the caller right before starting this activity; one slot per process. */
    public static ActivityLauncher pendingLauncher;

    /** The launcher this instance runs, kept so a later call replacing pendingLauncher does not mix results. */
    public ActivityLauncher launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.launcher = pendingLauncher;
        // With no launcher there is nobody to answer, so the activity closes and no callback runs.
        if (this.launcher == null) {
            Log.w("BDGameSDKLog", "AssistActivity started without a launcher");
            finish();
            return;
        }
        // A recreated instance already has its screen running; only the first start launches.
        if (savedInstanceState == null) {
            this.launcher.launch(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for another request code is not delivered, yet the activity still finishes
        // below.
        if (this.launcher != null && requestCode == this.launcher.requestCode) {
            ActivityLauncher done = this.launcher;
            this.launcher = null;
            // Cleared only if the slot still holds this launcher, so a newer launcher placed there
            // by a later call is kept.
            if (pendingLauncher == done) {
                pendingLauncher = null;
            }
            deliver(done, getIntent(), data);
        }
        finish();
    }

    /**
     * Passes the code, description and extra data of a finished screen to the launcher's callback.
     * A screen closed without a result counts as cancelled (see {@link #cancelCode}).
     */
    @SuppressWarnings("unchecked")
    public static void deliver(ActivityLauncher launcher, Intent request, Intent data) {
        if (launcher.callback == null) {
            return;
        }
        int code;
        String desc;
        Parcelable extra;
        if (data != null && data.hasExtra("intent_key_callback_result_code")) {
            // The default applies only when the extra is present but not an int. Example: a
            // payment screen closed without a result gives data null, so the code is -3001 and the
            // description is cancel.
            code = data.getIntExtra("intent_key_callback_result_code", cancelCode(request));
            desc = data.getStringExtra("intent_key_callback_result_desc");
            extra = data.getParcelableExtra("intent_key_callback_extradata");
        } else {
            code = cancelCode(request);
            desc = "cancel";
            extra = null;
        }
        launcher.callback.onResult(code, desc, extra);
    }

    /**
     * The cancel code of the flow the request started: -3001 for a payment (the request carries an
     * order), -1002 for a login.
     */
    public static int cancelCode(Intent request) {
        // Either order key marks a payment; every other request, including a null one, counts as a
        // login.
        if (request != null && (request.hasExtra("intent_key_pay_order_info") || request.hasExtra("order"))) {
            return -3001;
        }
        return -1002;
    }
}
