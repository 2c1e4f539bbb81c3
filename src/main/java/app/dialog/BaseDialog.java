/*
 * Base dialog that takes its content from a view supplied by a subclass and resizes its window
 * each time it is shown. Dialog runs onCreate on the first show(), which builds the view through
 * createContentView, so any data that view reads must be set beforehand. show() then calls
 * adjustWidth() to set the window width from the screen size and orientation, with the height kept
 * as wrap-content.
 */
package app.dialog;

import app.util.ApkChannelReader;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseDialog extends Dialog implements View.OnClickListener {

    public Context context;

    public abstract View createContentView(LayoutInflater layoutInflater);

    public BaseDialog(Context context) {
        super(context, ApkChannelReader.getStyleId(context, "bdp_dialog_style"));
        this.context = context;
        final Handler mainHandler = new Handler(context.getMainLooper());
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        final Handler mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * 调整对话框在不同屏幕上的宽高
     */
    public void adjustWidth() {
        // Any exception from the size lookups or from getWindow() is printed and swallowed, so the
        // window keeps its previous size.
        try {
            int orientation = ApkChannelReader.getOrientation(context);
            int padding = ApkChannelReader.dpToPx(context, 18);

            int width = 0;
            // When getOrientation returns 1 the width comes from the screen height, and when it
            // returns 0 from the screen width; any other value leaves it at 0. For example, a
            // height of 1920 px with a padding of 54 px gives 1920 - 108 = 1812.
            if (orientation == 1) {
                width = ApkChannelReader.getScreenHeight(context) - padding * 2;
            } else if (orientation == 0) {
                width = ApkChannelReader.getScreenWidth(context) - padding * 2;
            }

            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = this.createContentView(inflater);
        setContentView(contentView);
    }

    @Override
    public void show() {
        super.show();

        adjustWidth();
    }
}
