/*
 * Click handler for the exit dialog's close icon; it dismisses the dialog and calls no callback.
 */
package app.ads;

import android.app.Dialog;
import android.view.View;

public final class CloseClickListener implements View.OnClickListener {
	public final Dialog dialog;

	public CloseClickListener(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		this.dialog.dismiss();
	}
}
