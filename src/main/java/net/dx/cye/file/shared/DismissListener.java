/*
 * Dialog button handler that only closes the dialog; the stored activity is not used by the click.
 */
package net.dx.cye.file.shared;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

	final SharedFileActivity activity;

	DismissListener(SharedFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
