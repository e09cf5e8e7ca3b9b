/*
 * Dialog button handler that sends invitation SMS to the contacts the activity currently holds as
 * selected, then closes the dialog.
 */
package net.dx.cye.myself;

import android.content.DialogInterface;

/*package private*/ class SmsConfirmListener implements DialogInterface.OnClickListener{
	final SmsInviteActivity smsInviteActivity;

	/*package private*/ SmsConfirmListener(SmsInviteActivity smsInviteActivity) {
		this.smsInviteActivity = smsInviteActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 向选中的联系人发送邀请短信
		smsInviteActivity.sendInvites(smsInviteActivity.selectedContacts);
		dialog.dismiss();
	}
}
