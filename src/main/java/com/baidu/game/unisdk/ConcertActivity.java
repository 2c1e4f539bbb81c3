/*
 * Picks a screen from intent_key_action and launches it through an ActivityLauncher whose callback
 * holds this activity. The screen's outcome then becomes a call on that callback. finishWithResult
 * packs a code, a text and a parcel into the intent_key_callback_* extras for whoever started this
 * activity. When the activity is recreated, only the launcher's request code is saved and
 * restored, so the result of a screen that was still open is matched again.
 */
package com.baidu.game.unisdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.baidu.game.pay.CheckoutActivity;

import app.ads.ActivityLauncher;
import app.ads.BaseActivity;
import app.ads.ConcertLoginCallback;
import app.ads.ConcertPayCallback;

/**
 * Routes a public call to its screen by intent_key_action: 0 opens the login screen, 2 the
 * checkout. The screen's result comes back through the Concert*Callback classes, which return it
 * to the caller with {@link #finishWithResult}.
 */
public class ConcertActivity extends BaseActivity {

    public ActivityLauncher launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int action = getIntent().getIntExtra("intent_key_action", -1);
        Log.d("BDGameSDKLog", "ConcertActivity action " + action);
        switch (action) {
            case 0:
                this.launcher = new ActivityLauncher(new ConcertLoginCallback(this), LoginActivity.class);
                break;
            case 2:
                this.launcher = new ActivityLauncher(new ConcertPayCallback(this), CheckoutActivity.class);
                break;
            default:
                // An unknown action answers at once with the cancel code: -3001 if the intent
                // carries an order, -1002 otherwise.
                finishWithResult(this, AssistActivity.cancelCode(getIntent()), "unknown action " + action, null);
                return;
        }
        if (savedInstanceState != null) {
            // Recreated: the routed screen is still running; wait for its result under the old code.
            this.launcher.requestCode = savedInstanceState.getInt("concert_request_code");
        } else {
            this.launcher.launch(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.launcher != null) {
            outState.putInt("concert_request_code", this.launcher.requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.launcher != null && requestCode == this.launcher.requestCode) {
            ActivityLauncher done = this.launcher;
            this.launcher = null;
            // Unlike deliver, which passes null extra data on a cancel, this path hands back the
            // order from intent_key_pay_order_info; that is null for a login or for an order sent
            // only under "order".
            if (data == null || !data.hasExtra("intent_key_callback_result_code")) {
                // Closed without a result: a payment hands its order back with the cancel code.
                Parcelable order = getIntent().getParcelableExtra("intent_key_pay_order_info");
                done.callback.onResult(AssistActivity.cancelCode(getIntent()), "cancel", order);
            } else {
                AssistActivity.deliver(done, getIntent(), data);
            }
        }
    }

    /**
     * Returns a result to the caller in the intent_key_callback_* extras (RESULT_OK; the outcome is
     * in the code) and closes the activity.
     */
    public static void finishWithResult(Activity activity, int code, String msg, Parcelable data) {
        Intent intent = new Intent();
        intent.putExtra("intent_key_callback_result_code", code);
        intent.putExtra("intent_key_callback_result_desc", msg);
        intent.putExtra("intent_key_callback_extradata", data);
        // RESULT_OK is used even for cancels and failures, so the caller must read the code extra,
        // for example -3001 for a cancelled payment.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
