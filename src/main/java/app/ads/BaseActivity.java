package app.ads;

import android.app.Activity;

/**
 * Base of the SDK's own screens.
 */
public class BaseActivity extends Activity {
}
