/*
 * Shows an error dialog described by an SdkInfo from the intent extra "bundle_key_error_msg" and
 * returns its outcome through setResult. Only one instance shows at a time: the static isShowing
 * flag makes a second launch return "cancel" at once, and a launch without an SdkInfo returns
 * "continue" at once. click and clickTwo each map an SdkInfo code to a result, and one code also
 * opens a URI from the SdkInfo before continuing. Every path ends in finish, and back presses are
 * ignored.
 */
package app.ads;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.network.SdkInfo;
import app.util.ApkChannelReader;
import app.sdk.diagnostics.CallbackMarker;

import java.io.Serializable;

public class ErrorActivity extends BaseActivity implements CallbackMarker {
    /**
     * Static, so it is shared by all instances in the process and outlives each activity.
     */
    public static boolean isShowing;
    public TextView contentText;
    public Button confirmButton;
    public Button cancelButton;
    public View divider;
    public SdkInfo errorInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);
        }

        Intent intent = this.getIntent();

        Serializable error = intent.getSerializableExtra("bundle_key_error_msg");
        // instanceof already rejects null, so a missing or wrong-typed extra takes the continue
        // branch.
        if (error != null && error instanceof SdkInfo) {
            if (isShowing) {
                this.finishWithResult(-5002, "cancel", null);
                this.finish();
            } else {
                isShowing = true;
                this.errorInfo = (SdkInfo) error;
                int layout = ApkChannelReader.getLayoutId(this, "bdp_activity_error_dilog");
                this.setContentView(layout);
                int orientation = ApkChannelReader.getOrientation(this.getBaseContext());
                int width = 0;
                int off = ApkChannelReader.dpToPx(this.getBaseContext(), 24.0F);
                // Orientation 1 takes the width from heightPixels and orientation 0 from
                // widthPixels, less a 24 dp margin; for example, heightPixels 1080 with a 72 px
                // margin gives 1008. Any other value leaves the width at 0, and the height is wrap
                // content (-2).
                if (orientation == 1) {
                    width = this.getResources().getDisplayMetrics().heightPixels - off;
                } else if (orientation == 0) {
                    width = this.getResources().getDisplayMetrics().widthPixels - off;
                }

                this.getWindow().setLayout(width, -2);
                this.contentText = (TextView) findViewById(ApkChannelReader.getViewId(this, "txtContent"));
                this.confirmButton = (Button) findViewById(ApkChannelReader.getViewId(this, "btnA"));
                this.cancelButton = (Button) findViewById(ApkChannelReader.getViewId(this, "btnB"));
                this.divider = this.findViewById(ApkChannelReader.getViewId(this, "temp_line"));
                // With no extInfo only the confirm button shows, in a new color; otherwise extInfo
                // becomes the label of the cancel button.
                if (TextUtils.isEmpty(this.errorInfo.extInfo)) {
                    this.cancelButton.setVisibility(View.GONE);
                    this.divider.setVisibility(View.GONE);
                    this.confirmButton.setTextColor(Color.parseColor("#ffe5006a"));
                } else {
                    this.cancelButton.setVisibility(View.VISIBLE);
                    this.divider.setVisibility(View.VISIBLE);
                    this.cancelButton.setText(this.errorInfo.extInfo);
                }

                this.contentText.setText(this.errorInfo.serialNo);
                this.confirmButton.setText(this.errorInfo.productId);
            }
        } else {
            this.finishWithResult(-5001, "continue", null);
            this.finish();
        }

    }

    /**
     * Always sets RESULT_OK and puts the outcome in the extras, as code -5001 "continue" or -5002
     * "cancel". It does not finish, so each caller calls finish afterwards.
     */
    public final void finishWithResult(int code, String desc, Parcelable token) {
        Intent intent = new Intent();
        intent.putExtra("intent_key_callback_result_code", code);
        intent.putExtra("intent_key_callback_result_desc", desc);
        intent.putExtra("intent_key_callback_extradata", token);
        this.setResult(RESULT_OK, intent);
    }

    // Back is disabled; the dialog is closed only through its buttons.
    @Override
    public void onBackPressed() {
    }

    public void click(View v) {
        // Branches on errorInfo.amount: 1 continues, 2 cancels, 4 opens errorInfo.currency as a
        // VIEW URI and then continues, and any other value continues. For example, amount 3 yields
        // -5001.
        switch (this.errorInfo.amount) {
            case 1:
                this.finishWithResult(-5001, "continue", null);
                break;
            case 2:
                this.finishWithResult(-5002, "cancel", null);
                break;
            case 4:
                // The URI is skipped when it is empty or the literal text "null". A failed launch
                // is only printed, and the result is continue either way.
                if (!TextUtils.isEmpty(this.errorInfo.currency) && !"null".equals(this.errorInfo.currency)) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.errorInfo.currency));
                        this.startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                this.finishWithResult(-5001, "continue", null);
                break;
            default:
                this.finishWithResult(-5001, "continue", null);
        }

        this.finish();
    }

    /**
     * Same mapping as click, but keyed on errorInfo.status, with errorInfo.token as the URI for
     * case 4.
     */
    public void clickTwo(View v) {
        switch (this.errorInfo.status) {
            case 1:
                this.finishWithResult(-5001, "continue", null);
                break;
            case 2:
                this.finishWithResult(-5002, "cancel", null);
                break;
            case 4:
                if (!TextUtils.isEmpty(this.errorInfo.token) && !"null".equals(this.errorInfo.token)) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.errorInfo.token));
                        this.startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                this.finishWithResult(-5001, "continue", null);
                break;
            default:
                this.finishWithResult(-5001, "continue", null);
        }

        this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the next launch show the dialog again; a refused second launch leaves the flag.
        if (this.errorInfo != null) {
            isShowing = false;
        }
    }
}
