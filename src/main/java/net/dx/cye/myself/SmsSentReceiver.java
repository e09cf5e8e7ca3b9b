/*
 * Receives "action_sms_sent" results and shows a toast saying whether the invite to the contact
 * named in the "name" extra succeeded. The activity's searchKey field remembers the last reported
 * name, so repeated results for it are not toasted again.
 */
package net.dx.cye.myself;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 发送短信状态监听器
 */
/*package private*/ class SmsSentReceiver extends BroadcastReceiver {
	final SmsInviteActivity smsInviteActivity;

	/*package private*/ SmsSentReceiver(SmsInviteActivity smsInviteActivity) {
		this.smsInviteActivity = smsInviteActivity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("action_sms_sent".equals(action)) {
			String contactInfo=intent.getStringExtra("name");
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				// Skips the toast when this name matches the last one reported. Two results in a
				// row for the same contact give only one toast.
				if(!smsInviteActivity.searchKey.equals(contactInfo)){
					smsInviteActivity.showShortToast("向 "+contactInfo+" 发出邀请成功！");
				}
				break;

			// Every result code other than RESULT_OK is reported as a failure.
			default:
				if(!smsInviteActivity.searchKey.equals(contactInfo)){
					smsInviteActivity.showShortToast("向 "+contactInfo+" 发出邀请失败！");
				}
				break;
			}
			smsInviteActivity.searchKey=contactInfo;
		}
	}
}
