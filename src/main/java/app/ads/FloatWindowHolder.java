/*
 * Plain holder tying a WindowManager, its layout params and a view together, with no logic.
 */
package app.ads;

import android.view.View;
import android.view.WindowManager;

public class FloatWindowHolder {
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public View view;

    public FloatWindowHolder() {
    }
}
