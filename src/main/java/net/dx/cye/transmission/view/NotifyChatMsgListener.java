/*
 * Chat message listener that reports the Notify type and leaves every chat callback empty, so data
 * passed to it has no effect; it also exposes three public string key constants.
 */
package net.dx.cye.transmission.view;

import net.dx.cye.bean.ChatData;

public class NotifyChatMsgListener implements IChatMsgListener {
	/**
	 * These key strings are only declared here; nothing in this class reads them.
	 */
	public static final String KEY_FROM_NOTIFICATION  		= "msg_come_from_notification_bar";
	public static final String KEY_BROADCAST_NOTIFY_MSG 	= "broadcast_notification_msg";
	public static final String KEY_USER_ID 					= "user_id";
	
	
	@Override
	public IChatMsgListener.Etype getEtype() {
		return IChatMsgListener.Etype.Notify;
	}

	@Override
	public void appendText(String userId, String sid, CharSequence text) {
		// Do nothing
	}

	@Override
	public void sendChatData(String sid, ChatData data) {
		// Do nothing
	}

	@Override
	public void setFlag(String sid, String flag, boolean value) {
		// Do nothing
	}

	@Override
	public void onFinish() {
		// Do nothing
	}

}
