/*
 * Dialog button listener that calls stopAp on the activity's appHelper; the listener itself does
 * not dismiss the dialog.
 */
package net.dx.cye.homepage;

import android.content.DialogInterface;

class StopTransferListener implements DialogInterface.OnClickListener {

	final PersonalShareActivity activity;
	
	StopTransferListener(PersonalShareActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.appHelper.stopAp();
	}
}
