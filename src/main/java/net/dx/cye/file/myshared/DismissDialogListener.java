/*
 * A dialog button handler that only dismisses the dialog, leaving the activity untouched.
 */
package net.dx.cye.file.myshared;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final MySharedFileActivity activity;

	DismissDialogListener(MySharedFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
