/*
 * Confirm-button listener that sends invites to the activity's selectedUsers with its inviteText,
 * and only after that dismisses the dialog.
 */
package net.dx.cye.myself;

import android.content.DialogInterface;

class ShareConfirmListener implements DialogInterface.OnClickListener {
	final Invite4ShareActivity activity;

	ShareConfirmListener(Invite4ShareActivity act) {
		this.activity   = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.sendInvites(activity.selectedUsers, activity.inviteText);
		dialog.dismiss();
	}
}
