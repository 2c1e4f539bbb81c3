/*
 * Exit button handler that dismisses the dialog, then runs the ExitCallback held by the callback
 * if there is one. The callback must be a PlatformFacade.ExitDialogCallback, or the cast throws.
 */
package app.ads;

import android.app.Dialog;
import android.view.View;

public final class ConfirmClickListener implements View.OnClickListener {
	public final Dialog dialog;
	public final PlatformFacade.DialogCallback callback;

	public ConfirmClickListener(Dialog dialog, PlatformFacade.DialogCallback callback) {
		this.dialog = dialog;
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		this.dialog.dismiss();
		ExitCallback exitCallback = ((PlatformFacade.ExitDialogCallback) this.callback).exitCallback;
		if (exitCallback != null) {
			exitCallback.onExit();
		}
	}
}
