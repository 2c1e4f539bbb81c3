/*
 * Confirmation dialog with a message and up to two buttons, set up by filling its public fields
 * before show(). createContentView reads messageText and each button's text and listener once, at
 * the first show. adjustWidth replaces the base sizing with a wider rule when getOrientation
 * returns 1.
 */
package app.dialog;

import app.util.ApkChannelReader;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * 确认对话框
 */
public class ConfirmDialog extends BaseDialog {

    public enum SuggestionMode {
        defualt,
        notSuggestion
    }

    /**
     * Read only in createContentView, so changes after the first show() do not reach the text
     * view; a null or empty value leaves the layout's own text in place.
     */
    public String messageText;
    public TextView contentText;

    public Button confirmButton;
    public View.OnClickListener confirmListener;
    public String confirmText;

    public Button cancelButton;
    public View.OnClickListener cancelListener;
    public String cancelText;

    public SuggestionMode defaultType = SuggestionMode.defualt;
    public SuggestionMode type = defaultType;


    public ConfirmDialog(Context context) {
        super(context);

    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        int layoutResID = ApkChannelReader.getLayoutId(context, "bdp_dialog_confirm");

        View contentView = inflater.inflate(layoutResID, null);
        contentText = (TextView) contentView.findViewById(ApkChannelReader.getViewId(context, "txtContent"));
        TextView title = (TextView) contentView.findViewById(ApkChannelReader.getViewId(context, "txtTitle"));
        confirmButton = (Button) contentView.findViewById(ApkChannelReader.getViewId(context, "btnA"));
        cancelButton = (Button) contentView.findViewById(ApkChannelReader.getViewId(context, "btnB"));

        if (!TextUtils.isEmpty(messageText)) {
            contentText.setText(messageText);
        }

        // A button is filled in and made visible only when its text is non-empty and its listener
        // is set; otherwise it keeps the text and visibility from the layout.
        if (!TextUtils.isEmpty(confirmText) && null != confirmListener) {
            confirmButton.setText(confirmText);
            confirmButton.setOnClickListener(confirmListener);
            confirmButton.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(cancelText) && null != cancelListener) {
            cancelButton.setText(cancelText);
            cancelButton.setOnClickListener(cancelListener);
            cancelButton.setVisibility(View.VISIBLE);
        }

        return contentView;
    }

    /**
     * 重写了BaseDialog#adjustWidth()
     */
    @Override
    public void adjustWidth() {
        int orientation = ApkChannelReader.getOrientation(context);
        int padding = ApkChannelReader.dpToPx(context, 11);

        int width = 0;
        // For orientation 1 the screen height minus twice the 11 dp padding is scaled by 1.15 and
        // truncated, so (1920 - 66) * 1.15 = 2132.1 gives 2132 px. Unlike the base version,
        // exceptions here propagate to show().
        if (orientation == 1) {
            float parentWidth = ApkChannelReader.getScreenHeight(context) - padding * 2;
            float percent = 1.15f;
            width = (int) (parentWidth * percent);
        } else if (orientation == 0) {
            width = ApkChannelReader.getScreenWidth(context) - padding * 2;
        }

        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
