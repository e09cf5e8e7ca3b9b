/*
 * Dialog button listener for the invite-to-share screen whose click does nothing but dismiss the
 * dialog that raised it.
 */
package net.dx.cye.myself;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final Invite4ShareActivity activity;

	DismissDialogListener(Invite4ShareActivity act) {
		this.activity   = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
