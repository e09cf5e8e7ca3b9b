/*
 * Dialog button handler that only closes the dialog; no invitation is sent and no state changes.
 */
package net.dx.cye.myself;

import android.content.DialogInterface;

/*package private*/ class SmsDismissListener implements DialogInterface.OnClickListener{
	final SmsInviteActivity smsInviteActivity;

	/*package private*/ SmsDismissListener(SmsInviteActivity smsInviteActivity) {
		this.smsInviteActivity = smsInviteActivity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
