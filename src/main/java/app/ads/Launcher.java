package app.ads;

import android.app.Activity;

/**
 * Starts a screen from the given activity; the started screen's result comes back to that
 * activity's onActivityResult.
 */
public interface Launcher {

    void launch(Activity activity);
}
