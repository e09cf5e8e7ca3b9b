/*
 * Handles group (DYNAMIC_RADIO) data for MessageManager. It builds display text for each message
 * type and stores the message under the group key. It then forwards the message to multiChat
 * listeners as data and to Notify listeners as text, and finally triggers the alert and a group
 * notification.
 */
package net.dorrovo.net;

import android.text.Html;

import net.dx.groupshare.R;
import net.dx.cye.bean.ChatData;
import net.dx.chat.comm.CommHelper;
import net.dx.chat.comm.DataBodyBean;
import net.dx.cye.transmission.view.IChatMsgListener;
import net.talrolor.utils.Logger;

class MultiReceiver implements CommHelper.DataHandler {
	final MessageManager owner;

	MultiReceiver(MessageManager manager) {
		owner = manager;
	}

	@Override
	public void onDataChanged(DataBodyBean body, boolean responseOK) {
	}

	@Override
	public void onData(String remoteHostIP, DataBodyBean body) {
		ChatData msg = body.getData(ChatData.class);
		if (msg == null) {
			Logger.warn(MessageManager.TAG, String.format("multiReceived msg from ip[%s],but msg is null", remoteHostIP));
			return;
		}
		Logger.info(MessageManager.TAG, "multiReceived msg,type: " + msg.msgType);
		switch (msg.msgType) {
		case TextAndPhizMsg:

			msg.setChartMsg(true, owner.context, msg.msgContent);
			owner.history.addMessage("multichat_user_id", msg);
			break;
		case AudioMsg:

			// On a failed download the entry still goes into history, with a failure text naming
			// the sender instead of the message content.
			if (owner.downloadFile(msg)) {
				msg.setChartMsg(true, owner.context, msg.msgContent);
			} else {
				msg.setChartMsg(
						true,
						owner.context,
						Html.fromHtml(owner.context.getResources()
								.getString(R.string.chat_msg_audio_failed,
										msg.remoteName)));
			}
			owner.history.addMessage("multichat_user_id", msg);
			break;
		// These types are dropped entirely: nothing is stored, forwarded, alerted or notified.
		case FileMsg:
		case OfflineMsg:
			return;
		case OnlineMsg:
			// System notices are relabelled with the id SUPER_USER_ID, which makes
			// showNotification use the admin picture.
			msg.remoteName = "系统通知";
			msg.remoteId = "SUPER_USER_ID";
			msg.setChartMsg(true, owner.context,
					String.format("%s 上线了", msg.msgContent));
			owner.history.addMessage("multichat_user_id", msg);
			break;
		case PulibcFileMsg:
			msg.remoteName = "系统通知";
			msg.remoteId = "SUPER_USER_ID";
			msg.setChartMsg(
					true,
					owner.context,
					Html.fromHtml(String.format("%s <font color=\"%s\"><u>去看看</u></font>",
							msg.msgContent, owner.context.getResources().getColor(R.color.color_text_blue))));
			owner.history.addMessage("multichat_user_id", msg);
			break;
		case HelpMsg:
			msg.remoteName = "系统通知";
			msg.remoteId = "SUPER_USER_ID";
			msg.setChartMsg(true,
					owner.context,
					Html.fromHtml(String.format(
							"%s <font color=\"%s\"><u>查看帮助</u></font>",
							owner.context.getString(R.string.help_msg_value),
							owner.context.getResources().getColor(
									R.color.color_text_blue))));
			owner.history.addMessage("multichat_user_id", msg);
			break;
		// Unlisted types are not stored in history but still reach listeners, the alert and the
		// notification.
		default:
			break;
		}
		if (owner.listeners != null && !owner.listeners.isEmpty()) {
			for (IChatMsgListener listener : owner.listeners) {
				if(listener.getEtype()==IChatMsgListener.Etype.multiChat){
					listener.sendChatData(remoteHostIP, msg);	
				}else if(listener.getEtype()==IChatMsgListener.Etype.Notify){
					listener.appendText("multichat_user_id", "", msg.getChartMsg());
				}
			}
		}
		owner.playAlert();
		owner.showNotification(msg,true);
	}
}
