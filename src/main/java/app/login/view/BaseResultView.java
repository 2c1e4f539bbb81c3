/*
 * Base for views that take every activity result themselves through handleActivityResult.
 */
package app.login.view;

import android.content.Intent;

public class BaseResultView extends BaseView {
    public BaseResultView(ViewStack stack) {
        super(stack);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Claims each result as handled and skips BaseView's pendingRequestCode match.
        handleActivityResult(requestCode, resultCode, data);
        return true;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        throw null;
    }
}
