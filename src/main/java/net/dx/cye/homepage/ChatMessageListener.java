/*
 * Routes incoming chat text to the activity's handler. Text from the group-chat sender id
 * increments an unread counter and is posted as what 3. Text from any other sender is wrapped in a
 * ChatMSgBean and posted as what 2.
 */
package net.dx.cye.homepage;

import android.os.Message;

import net.dx.cye.bean.ChatMSgBean;
import net.dx.cye.transmission.view.NotifyChatMsgListener;
import net.talrolor.utils.Logger;

class ChatMessageListener extends NotifyChatMsgListener {
	
	final PersonalShareActivity activity;
	
	ChatMessageListener(PersonalShareActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void appendText(String senMac, String dstMac, CharSequence text) {
		super.appendText(senMac, dstMac, text);
		if (senMac.equals("multichat_user_id")) {
			Logger.debug(activity.tag, "热点收到一条消息：" + text);
			// The counter lives on the activity and travels in arg1, so PersonalShareHandler can
			// display it.
			activity.pendingCount ++;
			Message msg = activity.handler.obtainMessage(3, activity.pendingCount, -1, text);
			msg.sendToTarget();
		} else {
			ChatMSgBean msg = new ChatMSgBean();
			msg.setUsrId(senMac);
			msg.setMsg(text);
			activity.handler.obtainMessage(2, msg)
					.sendToTarget();
		}
	}
}
