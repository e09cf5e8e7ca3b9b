/*
 * Renders chat rows on top of ChatAdapter, adjusting the views of an already-prepared
 * ChatViewHolder by message direction and type. For received online, offline, public-file and help
 * notices, getView hides the normal message views and shows the system text instead. Taps on
 * public-file and help notices go to itemClickListener. A single ChartClickListener keeps the
 * remote id of the most recently bound received message and, when clicked, opens ActivityP2pChart
 * with that id as "user_id".
 */
package net.dx.cye.transmission.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import net.dx.groupshare.R;
import net.dx.cye.bean.ChatData;

public class ChatChartAdapter extends ChatAdapter {

	public ChatChartAdapter(Context ctx, View headerView) {
		super(ctx, headerView);
		selectedPosition = R.id.multichart_item_tag;
		// Starts with no user id; getView fills it in from received messages.
		this.chartClickListener = new ChartClickListener(null);
	}

	@Override
	public View getView(ChatData chat, View convertView, ViewGroup parent, ChatViewHolder viewHolder) {
		if (chat.isReceiver()) {
			viewHolder.receiverUserName.setText(chat.remoteName);
			// Every received message bound overwrites the one shared listener's id, so it always
			// holds the id from whichever received row was bound last.
			chartClickListener.userId = chat.remoteId;
			switch (chat.msgType) {
			case TextAndPhizMsg:
				viewHolder.systemMsgText.setVisibility(View.GONE);
				break;
			case AudioMsg:
				viewHolder.systemMsgText.setVisibility(View.GONE);
				break;
			case OnlineMsg:
			case OfflineMsg:
			case PulibcFileMsg:
			case HelpMsg:
				viewHolder.receiverMsgText.setVisibility(View.GONE);
				viewHolder.receiverUserIcon.setVisibility(View.GONE);
				viewHolder.systemMsgText.setVisibility(View.VISIBLE);
				viewHolder.systemMsgText.setText(chat.getChartMsg());
				// Only public-file and help notices become tappable, with the ChatData as tag. The
				// other notices clear the tag and listener because a recycled holder may still
				// carry them from an earlier row.
				if (chat.msgType == ChatData.Type.PulibcFileMsg || chat.msgType == ChatData.Type.HelpMsg) {
					viewHolder.systemMsgText.setTag(chat);
					viewHolder.systemMsgText.setOnClickListener(itemClickListener);
				} else {
					viewHolder.systemMsgText.setTag(null);
					viewHolder.systemMsgText.setOnClickListener(null);
					viewHolder.systemMsgText.setClickable(false);
				}
				break;
			}
		} else {
			switch (chat.msgType) {
			case TextAndPhizMsg:
				viewHolder.systemMsgText.setVisibility(View.GONE);
				break;
			case AudioMsg:
				viewHolder.systemMsgText.setVisibility(View.GONE);
				break;
			}
		}
		// All changes go through viewHolder, so convertView is returned as it came in.
		return convertView;
	}

	private class ChartClickListener implements View.OnClickListener {
		public String userId = null;

		public ChartClickListener(String remoteId) {
			super();
			this.userId = remoteId;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(context, ActivityP2pChart.class);
			intent.putExtra("user_id", this.userId);
			context.startActivity(intent);
		}
	}

	private ChartClickListener chartClickListener;
	public View.OnClickListener itemClickListener = new ChatItemClickListener(this);

}
