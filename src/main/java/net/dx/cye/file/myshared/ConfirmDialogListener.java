/*
 * A dialog button handler that removes the activity's shares first and then dismisses the dialog.
 */
package net.dx.cye.file.myshared;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
	final MySharedFileActivity activity;

	ConfirmDialogListener(MySharedFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The removal runs before dismiss(), so the dialog stays up while removeShares() works.
		activity.removeShares();
		dialog.dismiss();
	}
}
