/*
 * Dialog button listener that dismisses the dialog it belongs to, whichever button was pressed.
 */
package net.dx.cye.homepage;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {

	final PersonalShareActivity activity;

	DialogDismissListener(PersonalShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
