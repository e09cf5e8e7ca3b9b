/*
 * Dialog confirm handler that asks the activity to cancel sharing and then closes the dialog.
 */
package net.dx.cye.file.shared;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {

	final SharedFileActivity activity;

	OkClickListener(SharedFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.cancelShare();
		dialog.dismiss();
	}

}
