/*
 * Handles private (REQUEST_CHAT) data for MessageManager. onDataChanged marks a sent message in
 * history as delivered or failed and passes that flag to p2p listeners. onData stores each
 * incoming message under the sender's id, forwards it to p2p listeners as data and to Notify
 * listeners as text, then alerts and posts a private notification.
 */
package net.dorrovo.net;

import android.text.Html;

import java.util.List;

import net.dx.groupshare.R;
import net.dx.cye.bean.ChatData;
import net.dx.chat.comm.CommHelper;
import net.dx.chat.comm.DataBodyBean;
import net.dx.cye.transmission.view.IChatMsgListener;
import net.dx.cye.transmission.view.ShareDataManager;
import net.talrolor.utils.Logger;

class P2pReceiver implements CommHelper.DataHandler {
	final MessageManager owner;

	P2pReceiver(MessageManager manager) {
		owner = manager;
	}

	@Override
	public void onDataChanged(DataBodyBean body, boolean responseOK) {
		ChatData feedbackData = body.getData(ChatData.class);
		if (feedbackData == null) {
			Logger.warn(MessageManager.TAG, String.format("onSenderComm feedBackData is null"));
			return;
		}
		// The feedback carries the original target and message id, which locate the entry that
		// sendMessage recorded.
		List<ChatData> historyList = owner.history.getHistory(feedbackData.targetId);
		// find the sent message this feedback refers to, newest first
		ChatData historyMsg = null;
		for (int i = historyList.size() - 1; i > -1; i--) {
			historyMsg = historyList.get(i);
			if ((historyMsg.id.equals(feedbackData.id))) {
				historyMsg.sendStatus = responseOK;
				break;
			}
			// Reset after each miss, so a search that finds nothing leaves null and no listener is
			// told.
			historyMsg = null;
		}
		if (historyMsg == null) {
			return;
		}
		if (owner.listeners != null && !owner.listeners.isEmpty()) {
			for (IChatMsgListener listener : owner.listeners) {
				if(listener.getEtype()==IChatMsgListener.Etype.p2p){
					Logger.debug(MessageManager.TAG, String.format("msgFeedBack userId[%s] id[%s] result[%s]", historyMsg.targetId,
							historyMsg.id, responseOK));
					listener.setFlag(historyMsg.targetId, historyMsg.id, responseOK);						
				}
			}
		}
	}

	@Override
	public void onData(String remoteHostIP, DataBodyBean body) {
		ChatData msg = body.getData(ChatData.class);
		if (msg == null) {
			Logger.warn(MessageManager.TAG, String.format("reveived msg from ip[%s],but msg is null", remoteHostIP));
			return;
		}
		Logger.info(MessageManager.TAG, "received msg ,type: " + msg.msgType);
		switch (msg.msgType) {
		case TextAndPhizMsg:
			msg.setChartMsg(true, owner.context, msg.msgContent);
			owner.history.addMessage(msg.remoteId, msg);
			break;
		case AudioMsg:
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
			owner.history.addMessage(msg.remoteId, msg);
			break;
		case FileMsg:

			// Each file entry is stored separately as a ShareDataManager.copy, under its own
			// remoteId. Every copy gets the same count tip: three files give three history
			// entries, each saying three files were sent.
			if (msg.fileMsgs != null && !msg.fileMsgs.isEmpty()) {
				int size = msg.fileMsgs.size();
				String tips = String.format("向我发送了 (%s) 个文件", size);
				for (ChatData fileMsg : msg.fileMsgs) {
					ChatData cloneMsg = (ChatData) ShareDataManager.copy(fileMsg);
					cloneMsg.setChartMsg(true, owner.context, tips);
					owner.history.addMessage(cloneMsg.remoteId, cloneMsg);
					msg = cloneMsg;
				}
				// Listeners and the notification see the last file item as kept, with its tip, not
				// the wrapper; size is at least 1 here.
			} else {
				// With no file entries, the wrapper itself is still forwarded, alerted and
				// notified.
				Logger.warn(MessageManager.TAG, "received msg ,type is fileMsg,but data is error!!! ");
			}
			break;
		// Status and public-file notices arriving privately are ignored without an alert.
		case OfflineMsg:
		case OnlineMsg:
		case PulibcFileMsg:
			return;
		default:
			break;
		}
		if (owner.listeners != null && !owner.listeners.isEmpty()) {
			for (IChatMsgListener listener : owner.listeners) {
				if(listener.getEtype()==IChatMsgListener.Etype.p2p){
					listener.sendChatData(remoteHostIP, msg);	
				}else if(listener.getEtype()==IChatMsgListener.Etype.Notify){
					listener.appendText(msg.remoteId, remoteHostIP, msg.getChartMsg());
				}
			}
		}
		owner.playAlert();
		owner.showNotification(msg,false);
	}
}
