/*
 * Turns ChatData entries into chat rows. getView builds or reuses a ChatViewHolder and shows
 * either the receiver or the sender side. It draws the three-state send indicator through
 * bindSendStatus, then hands the row to the abstract getView. Each row is tagged with its entry
 * id, so updateSendStatus can find it under headerView and redraw one indicator without rebinding
 * the list. Taps on a failed indicator resend through an ActivityBaseChart context, and taps on an
 * audio bubble play its file through the shared PlayerController.
 */
package net.dx.cye.transmission.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dx.groupshare.R;
import net.dx.cye.bean.ChatData;
import net.dx.cye.config.AppConfig;
import net.dx.cye.transmission.custom.BaseListAdapter;
import net.dx.cye.transmission.custom.PlayerController;
import net.talrolor.utils.AppPreferences;
import net.talrolor.utils.Logger;

/**
 * Binds chat messages into rows. Each row shows either the receiver or the sender layout and never
 * both. Subclasses finish each row in the four-argument getView.
 */
public abstract class ChatAdapter extends BaseListAdapter<ChatData> implements android.view.View.OnClickListener {
    private PlayerController playerController;
    /**
     * Starting value only: the constructor replaces it with 66% of the screen width, e.g. 1080 px
     * gives (int) 712.8 = 712.
     */
    protected int maxTextWidth = 260;
    /**
     * Read only when a row is first inflated. true uses the multiple layout with system text and
     * speaker name; false uses the p2p layout with file views. The holder fields of the other
     * layout stay null. Recycled rows are never re-inflated, so changing this after rows exist
     * leaves their old layout in place.
     */
    protected boolean multipleLayout = true;
    /** The history key of the chat these rows come from. */
    protected String userId;

    public ChatAdapter(Context context, View headerView) {
        super(context, headerView);
        this.maxTextWidth = (int) (AppPreferences.getInstance(this.context).getScreenWidth() * 0.66);
        playerController = new PlayerController(this.context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatViewHolder viewHolder = null;
        View view = convertView;
        // The holder is built once per inflated row and kept under the selectedPosition tag key,
        // so a recycled row skips every findViewById.
        if (view == null) {
            viewHolder = new ChatViewHolder();
            if (multipleLayout) {
                view = inflater.inflate(R.layout.listitem_chart_multiple, null);
                // 系统信息
                viewHolder.systemMsgText = (TextView) view.findViewById(R.id.item_chart_system_msg);
                // 群聊说话人。
                viewHolder.receiverUserName = (TextView) view.findViewById(R.id.item_chart_user);
            } else {
                view = inflater.inflate(R.layout.listitem_chart_p2p, null);
                // 文件布局
                viewHolder.receiverFileLayout = (RelativeLayout) view.findViewById(R.id.item_chart_receiver_file_rl);
                viewHolder.receiverFileIcon = (ImageView) view.findViewById(R.id.item_chart_receiver_file_iv_icon);
                viewHolder.receiverFileNameText = (TextView) view.findViewById(R.id.item_chart_receiver_file_tv_name);
                viewHolder.receiverFileStatusText = (TextView) view.findViewById(R.id.item_chart_receiver_file_tv_status);
            }
            // 时间
            viewHolder.timeText = (TextView) view.findViewById(R.id.item_chart_time);
            // 发送状态查看
            viewHolder.sendStatusView = view.findViewById(R.id.chart_item_send_status);
            // 接收端
            viewHolder.receiverLayout = (RelativeLayout) view.findViewById(R.id.item_chart_rl_receiver);
            viewHolder.receiverUserIcon = (ImageView) view.findViewById(R.id.item_chart_receiver_user_icon);
            viewHolder.receiverMsgText = (TextView) view.findViewById(R.id.item_chart_receiver_msg);
            // 发送端
            viewHolder.senderLayout = (RelativeLayout) view.findViewById(R.id.item_chart_rl_sender);
            viewHolder.senderUserIcon = (ImageView) view.findViewById(R.id.item_chart_sender_user_icon);
            viewHolder.senderMsgText = (TextView) view.findViewById(R.id.item_chart_sender_msg);
            // Only the sender bubble is capped here; the receiver bubble gets no maximum width
            // from this code.
            viewHolder.senderMsgText.setMaxWidth(maxTextWidth);
            view.setTag(selectedPosition, viewHolder);
        } else {
            viewHolder = (ChatViewHolder) view.getTag(selectedPosition);
        }
        ChatData entry = (ChatData) getItem(position);
        // 共同操作
        if (TextUtils.isEmpty(entry.chartTime)) {
            // A null or empty chartTime hides the time header, so only entries that carry a time
            // show one.
            viewHolder.timeText.setVisibility(View.GONE);
        } else {
            viewHolder.timeText.setText(entry.chartTime);
            viewHolder.timeText.setVisibility(View.VISIBLE);
        }
        CharSequence msg = entry.getChartMsg();
        // Both sides' visibility is set on every bind, because a recycled row may last have shown
        // the other side.
        if (entry.isReceiver()) {
            // 处理接收端
            viewHolder.receiverLayout.setVisibility(View.VISIBLE);
            viewHolder.senderLayout.setVisibility(View.GONE);
            // a row that showed a notice, with bubble and photo hidden, may come back for a message
            viewHolder.receiverMsgText.setVisibility(View.VISIBLE);
            viewHolder.receiverUserIcon.setVisibility(View.VISIBLE);
            viewHolder.receiverMsgText.setText(msg);
            if (entry.msgType == ChatData.Type.AudioMsg) {
                // Only audio bubbles get the listener, but a recycled bubble keeps it, so onClick
                // checks the message type again before playing.
                viewHolder.receiverMsgText.setOnClickListener(this);
            }
            // The entry rides on the bubble's tag, so onClick can read it back from the clicked
            // view.
            viewHolder.receiverMsgText.setTag(entry);
            // remoteId must be non-null here. The literal SUPER_USER_ID gets the admin picture;
            // any other sender uses DEFAULT_PICTURES at userIconIndex, which must be a valid index
            // into that array.
            if (entry.remoteId.equals("SUPER_USER_ID")) {
                viewHolder.receiverUserIcon.setImageResource(R.drawable.picture_admin);
            } else {
                viewHolder.receiverUserIcon.setImageResource(AppConfig.DEFAULT_PICTURES[entry.userIconIndex]);
            }
        } else {// 处理发送端
            viewHolder.receiverLayout.setVisibility(View.GONE);
            viewHolder.senderLayout.setVisibility(View.VISIBLE);
            viewHolder.senderMsgText.setText(msg);
            if (entry.msgType == ChatData.Type.AudioMsg) {
                viewHolder.senderMsgText.setOnClickListener(this);
            }
            viewHolder.senderMsgText.setTag(entry);
            // The indicator also carries the entry, so updateSendStatus can read and change it
            // from the view alone.
            viewHolder.sendStatusView.setTag(entry);
            bindSendStatus(entry, viewHolder.sendStatusView);
            viewHolder.senderUserIcon.setImageResource(AppConfig.DEFAULT_PICTURES[entry.userIconIndex]);
        }
        // 设置item的view
        entry.itemView = view;
        // entry.itemView keeps this row for the audio click path. The plain tag holds the entry
        // id, which updateSendStatus matches with findViewWithTag while the row is on screen.
        view.setTag(entry.id);
        // The subclass's returned view is what the list shows.
        return getView(entry, view, parent, viewHolder);
    }

    /**
     * Redraws one row's indicator without refreshing the list. It writes sendStatus onto the entry
     * found on the indicator's tag, then redraws. If no view under headerView carries the id as
     * its tag, for example when the row is off screen, nothing changes. Any exception during
     * lookup or redraw, such as a failed cast, is logged and dropped.
     */
    public void updateSendStatus(String id, Boolean sendStatus) {
        try {
            RelativeLayout layout = (RelativeLayout) headerView.findViewWithTag(id);
            if (layout != null) {
                View v = layout.findViewById(R.id.chart_item_send_status);
                ChatData data = (ChatData) v.getTag();
                if (data != null) {
                    data.sendStatus = sendStatus;
                    bindSendStatus(data, v);
                }
            }
        } catch (Exception e) {
            Logger.d(className, "updateSendStatus: " + e.toString());
        }
    }

    /**
     * Draws the three-state sendStatus. null means sending: the spinner is shown and the failed
     * icon hidden. true means sent: the whole indicator is hidden. false means failed: the failed
     * icon is shown and made clickable with the entry on its tag, and the spinner is hidden.
     */
    private void bindSendStatus(ChatData data, View v) {
        if (data.sendStatus == null) {// 消息发送中
            v.setVisibility(View.VISIBLE);
            v.findViewById(R.id.chart_item_msg_iv_send_failed).setVisibility(View.GONE);
            v.findViewById(R.id.chart_item_msg_pb_sending).setVisibility(View.VISIBLE);
        } else {
            if (data.sendStatus) {// 消息发送成功
                v.setVisibility(View.GONE);
            } else {// 消息发送失败
                v.setVisibility(View.VISIBLE);
                View v2 = v.findViewById(R.id.chart_item_msg_iv_send_failed);
                v2.setVisibility(View.VISIBLE);
                v2.setTag(data);
                v2.setOnClickListener(this);
                v.findViewById(R.id.chart_item_msg_pb_sending).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every view wired to this listener carries its ChatData in the tag, set by getView or
        // bindSendStatus.
        ChatData item = (ChatData) v.getTag();
        switch (v.getId()) {
        case R.id.chart_item_msg_iv_send_failed:
            // Only a false status resends; a tap that finds null or true is logged and ignored.
            if (item.sendStatus == null || item.sendStatus) {
                Logger.d(className, "send failed msg --> item: " + item + " // " + item.sendStatus);
                return;
            }
            // 重发消息
            if (context instanceof ActivityBaseChart) {
                ((ActivityBaseChart) context).resendChat(item);
                // Reached only when the adapter's context is an ActivityBaseChart; it redraws the
                // indicator with whatever status resendChat left on the item.
                updateSendStatus(item.id, item.sendStatus);
            }
            break;
        case R.id.item_chart_receiver_msg:
        case R.id.item_chart_sender_msg:
            // Needs an audio message with a non-empty file path. The bubble is looked up again
            // through itemView, the row last bound for this entry, and not taken from v.
            if (item.msgType == ChatData.Type.AudioMsg && !TextUtils.isEmpty(item.filePath)) {// 语音播放
                View editTip = null;
                if (item.isReceiver()) {
                    editTip = item.itemView.findViewById(R.id.item_chart_receiver_msg);
                } else {
                    editTip = item.itemView.findViewById(R.id.item_chart_sender_msg);
                }
                playerController.startPlayback(item.id, editTip, item.getChartMsg(), item.filePath);
            }
        }
    }

    /**
     * Restarts playback through the shared controller, whereas a tap on a bubble calls
     * startPlayback.
     */
    public void playAudio(String itemId, View editTip, CharSequence text, String filePath) {
        if (playerController != null) {
            playerController.restartPlayback(itemId, editTip, text, filePath);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void stopPlayback() {
        if (playerController != null) {
            playerController.stopPlayback();
        }
    }

    /**
     * Receives the holder already bound with time, side, text, icons and send state; what it
     * returns is what the list displays.
     */
    public abstract View getView(ChatData entry, View convertView, ViewGroup parent, ChatViewHolder viewHolder);

    /**
     * Holds every looked-up view of one row; the fields of the layout that was not inflated stay
     * null.
     */
    protected static class ChatViewHolder {
        public TextView systemMsgText;

        public TextView receiverUserName;
        public RelativeLayout receiverFileLayout;
        public ImageView receiverFileIcon;
        public TextView receiverFileNameText;
        public TextView receiverFileStatusText;

        public TextView timeText;

        public View sendStatusView;
        public RelativeLayout receiverLayout;
        public ImageView receiverUserIcon;
        public TextView receiverMsgText;

        public RelativeLayout senderLayout;
        public ImageView senderUserIcon;
        public TextView senderMsgText;
    }
}
