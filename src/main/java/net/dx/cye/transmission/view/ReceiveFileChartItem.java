/*
 * Chat list entry that renders received messages: text and audio rows show the message text, while
 * file rows show a card whose status line follows the share status and the recorded download
 * state. Tapping the card starts a download that is ready, or opens a file that is already on the
 * device. refreshItem redraws a single card after its share changes by finding the row through its
 * id tag.
 */
package net.dx.cye.transmission.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import net.dx.groupshare.R;
import net.dx.cye.bean.ChatData;
import net.dx.cye.bean.ShareData;
import net.dorrovo.net.ShareFileUtil;
import net.dorrovo.net.ShareDownloadManager;
import net.dorrovo.net.ZDMTask;
import net.daltarix.utils.ImageLoader;
import net.talrolor.utils.ZPackageHelper;

/**
 * 接收文件消息的聊天条目
 */
public class ReceiveFileChartItem extends ChatAdapter {
	/**
	 * Singletons fetched in the constructor and used to start downloads, open files and load
	 * thumbnails.
	 */
	private ShareDownloadManager 	downloadManager;
	private ZPackageHelper 		packageHelper;
	private ImageLoader			imageLoader;
	/**
	 * Sets the tag key that refreshItem later uses to read the ChatViewHolder back from a row, and
	 * picks the one-to-one row layout.
	 */
	public ReceiveFileChartItem(Context context, View rootView) {
		super(context, rootView);
		
		selectedPosition = R.id.p2pchart_item_tag;
		multipleLayout = false;
		
		downloadManager = ShareDownloadManager.getInstance(this.context);
		packageHelper = ZPackageHelper.getInstance(this.context);
		imageLoader = ImageLoader.getInstance(this.context);
	}
	
	@Override
	public View getView(ChatData chatData, View view, ViewGroup parent, ChatViewHolder holder) {
		// Rows for messages that were not received are returned untouched.
		if(chatData.isReceiver()) {
			switch(chatData.msgType) {
			// Text and audio messages both hide the file card and show the text view.
			case TextAndPhizMsg:
				holder.receiverFileLayout.setVisibility(View.GONE);
				holder.receiverMsgText.setVisibility(View.VISIBLE);
				break; 
			case AudioMsg: 
				holder.receiverFileLayout.setVisibility(View.GONE);
				holder.receiverMsgText.setVisibility(View.VISIBLE);
				break; 
			case FileMsg: 
				holder.receiverMsgText.setVisibility(View.GONE);
				holder.receiverFileLayout.setVisibility(View.VISIBLE);
				holder.receiverFileLayout.setOnClickListener(this);
				// The card carries its ChatData as its tag so that onClick can pass it on to
				// handleFileClick.
				holder.receiverFileLayout.setTag(chatData);
				holder.receiverFileNameText.setText(chatData.name);
				// The position -1 and the returned view are ignored; fillItemView only fills the
				// holder.
				fillItemView(-1, view, parent, holder, chatData);
				break;
			default:
				break;
			}
		}
		
		return view;
	}
	
	@Override
	public void onClick(View view) {
		// The base handler runs first, then only the file card id is handled here.
		super.onClick(view);
		switch (view.getId()) {
		
		 case R.id.item_chart_receiver_file_rl: {
			 handleFileClick(view, (ChatData) view.getTag());
			 break;
		 }
		 default:
			 break;
		}
	}
	
	private void handleFileClick(View view, ShareData shareData) {
		switch(shareData.status) {
		case STAT_NEEDS_DOWNLOAD: {
			// -1 means no download state is recorded, so the tap is ignored; any other value is an
			// ordinal of EDownLoadStatus.
			int downLoadStatus = shareData.getTmpStatus(ShareData.EKeySd.KEY_DOWNLAOD_STATUS.ordinal());
			if(downLoadStatus != -1) {
				switch (ZDMTask.EDownLoadStatus.values()[downLoadStatus]) { 
				case STAT_READY_DM: {
					// The task is checked again and the download is started only if the task still
					// reports the ready state.
					ZDMTask task = downloadManager.checkAndStartDownload((ChatData) view.getTag(), false);
					if (task.status == ZDMTask.EDownLoadStatus.STAT_READY_DM) {
						task.startDownload();
					} 
					break;
				}
				default:
					break;
				}
			}
			break;
		}
		case STAT_NEEDS_INSTALL:
		case STAT_INSTALLED: {
			// Once the file needs installing or is installed, a tap opens the local file using its
			// path and data type.
			ShareFileUtil.openFile(shareData.filePath, shareData.dataType, packageHelper, context);
			break;
		}
		default:
			break;
	}
	}
	
	/**
	 * Finds the row through its tag, which is shareData.id. Nothing is redrawn when no row with
	 * that tag is currently in headerView.
	 */
	public void refreshItem(final ShareData shareData) {
		try {
			RelativeLayout itemLayout = (RelativeLayout) headerView.findViewWithTag(shareData.id);
			if (null != itemLayout && shareData != null) {
				final ChatViewHolder holder = (ChatViewHolder) itemLayout.getTag(selectedPosition);
				// Rows whose share is currently uploading are skipped, so their display stays as
				// it is.
				if(shareData.curStatus != ShareData.EStatusSd.UPLOAD) {
					fillItemView(-1, null, null, holder, shareData);
				}
			}
		} catch (Exception e) { 
		}
	}
	
	private View fillItemView(int position, View view, ViewGroup parent, ChatViewHolder holder, ShareData shareData) {
		holder.receiverFileNameText.setText(shareData.name);
		switch(shareData.status) {
		case STAT_NEEDS_DOWNLOAD: {
			// While the file is still remote, the thumbnail comes from thumbnailUrl.
			FileThumbLoader.setThumbnail(shareData.dataType, imageLoader, shareData.thumbnailUrl, holder.receiverFileIcon, true);
			int percent = ShareFileUtil.percentOf(shareData.progress, shareData.length);
			int downLoadStatus = shareData.getTmpStatus(ShareData.EKeySd.KEY_DOWNLAOD_STATUS.ordinal());
			// With no recorded download state the row shows the same text as STAT_PENDING.
			if(downLoadStatus == -1) {
				holder.receiverFileStatusText.setText("等待");
				break;
			}
			switch (ZDMTask.EDownLoadStatus.values()[downLoadStatus]) {
			case STAT_READY_DM:
				holder.receiverFileStatusText.setText(String.format("点击接收 (%s)", shareData.getFormatLength()));
				break;
			case STAT_PENDING:
				holder.receiverFileStatusText.setText("等待");
				break;
			case STAT_DOWNLOADING:
				// The literal percent sign is passed in through %s, so for example 42 shows as 42%
				// followed by the formatted length.
				holder.receiverFileStatusText.setText(String.format("已经接收 (%d%s) %s", 
						percent, "%", shareData.getFormatLength()));
				break;
			case STAT_FAILED:
				holder.receiverFileStatusText.setText("失败");
				break;
			case STAT_FINISHED:
				holder.receiverFileStatusText.setText("完成");
				break;
			// STAT_STOPPED and STAT_PASSIVE_CANCEL show the same text.
			case STAT_STOPPED:
				holder.receiverFileStatusText.setText("Ta已经取消");
				break;
			case STAT_PASSIVE_CANCEL:
				holder.receiverFileStatusText.setText("Ta已经取消");
				break;
			case STAT_CANCELED:
				holder.receiverFileStatusText.setText("取消");
				break;
			default:
				holder.receiverFileStatusText.setText("Error");
				break;
			}
			break;
		}
		case STAT_NEEDS_INSTALL:
		case STAT_INSTALLED: {
			// Files on the device take their thumbnail from the local filePath instead of the URL.
			FileThumbLoader.setThumbnail(shareData.dataType, imageLoader, shareData.filePath, holder.receiverFileIcon, true);
			holder.receiverFileStatusText.setText("打开");
			break;
		}
		default:
			// Any other share status shows an error marker.
			holder.receiverFileStatusText.setText("*Error*");
			break;
		}
		return view;
	}

}
