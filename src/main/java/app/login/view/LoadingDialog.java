/*
 * Builds its layout in code: a horizontal row of a spinner and a message TextView, padded by 16 dp
 * converted to pixels, with the style found by name as bdp_dialog_style. showMessage updates the
 * text and shows the dialog only if hidden. close dismisses it only if shown, so both can be
 * called repeatedly.
 */
package app.login.view;

import app.util.ApkChannelReader;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Non-cancelable progress dialog with an optional message, shown while a login runs.
 */
public class LoadingDialog extends Dialog {
    public final TextView messageView;

    public LoadingDialog(Context context) {
        super(context, ApkChannelReader.getStyleId(context, "bdp_dialog_style"));
        // Neither back nor a touch outside closes it, so it stays up until code calls close().
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        int padding = ApkChannelReader.dpToPx(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        messageView = new TextView(context);
        // Left padding only, so the text sits 16 dp right of the spinner without adding height.
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);
        setContentView(layout);
    }

    /**
     * Shows the dialog; a null or empty message hides the text and leaves only the spinner.
     */
    public void showMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
        if (!isShowing()) {
            show();
        }
    }

    public void close() {
        if (isShowing()) {
            dismiss();
        }
    }
}
