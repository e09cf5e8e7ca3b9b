/*
 * Binds file-transfer rows for ShareData uploads and downloads in a slide-action list, and handles
 * taps on a row's action. fillItemView picks bindUploadItem or bindDownloadItem from curStatus.
 * Each bind method sets the thumbnail, progress, status text and action label from data.status
 * plus a temporary per-item status: -1 means nothing recorded yet, and any other value is an
 * ordinal of EUploadStatus or EDownLoadStatus. onClick reads the ShareData tagged on the clicked
 * view and, depending on state, notifies the remote side, cancels a task, deletes the local file
 * or opens it. Each removal goes through removeItem. refreshItem rebinds one visible row in place,
 * finding it by its id tag.
 */
package net.dx.cye.transmission.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;

import net.dx.groupshare.R;
import net.dx.cye.bean.ShareData;
import net.dx.cye.bean.ShareData.EKeySd;
import net.dx.cye.bean.ShareData.EStatusSd;
import net.dorrovo.net.HttpSocket.EUploadStatus;
import net.dorrovo.net.ShareDataSource;
import net.dorrovo.net.ShareDownloadManager;
import net.dorrovo.net.ZDMTask;
import net.dorrovo.net.ZDMTask.EDownLoadStatus;
import net.dorrovo.net.ShareFileUtil;
import net.daltarix.utils.ImageLoader;
import net.talrolor.utils.Logger;
import net.talrolor.utils.ZPackageHelper;
import net.dx.views.SlideView;

public class TransmissionListAdapter extends FileListAdapter {

	private ZPackageHelper packageHelper;
	private ShareDataSource shareDataStore;
	private ShareDownloadManager taskManager;
	/**
	 * Same-package ShareDataManager, distinct from the net.dorrovo.net class of the same simple
	 * name held in shareDataDao. It is called with remoteId and the item id to report an aborted
	 * upload or download.
	 */
	private ShareDataManager transferOperator;
	private net.dorrovo.net.ShareDataManager shareDataDao;
	private ImageLoader imageLoader;

	public TransmissionListAdapter(Context context, View headerView) {
		super(context, headerView);
		// Resource id used as the key under which a row's FileViewHolder is stored; refreshItem
		// reads the holder back with getTag(selectedPosition).
		selectedPosition = R.id.transmisser_item_tag;
		taskManager = ShareDownloadManager.getInstance(this.context);
		shareDataStore = ShareDataSource.getInstance(this.context);
		packageHelper = ZPackageHelper.getInstance(this.context);

		imageLoader = ImageLoader.getInstance(this.context);
		imageLoader.setLoadingPlaceholder(R.drawable.file_thumb_default, R.drawable.file_thumb_default);

		this.shareDataDao = net.dorrovo.net.ShareDataManager.getInstance(this.context);
		this.transferOperator = ShareDataManager.getInstance(this.context);
	}

	@Override
	public View fillItemView(int position, SlideView convertView, ViewGroup parent, FileViewHolder viewHolder) {
		ShareData data = (ShareData) getItem(position2dataPosition(position));

		if (data.curStatus == EStatusSd.UPLOAD) {
			bindUploadItem(position, convertView, parent, viewHolder, data);
		} else {
			bindDownloadItem(position, convertView, parent, viewHolder, data);
		}
		// The delete view carries the row's ShareData, which onClick reads back through getTag().
		View delView = convertView.findViewById(R.id.slide_view_delete);
		// Marks the slide delete view with the row's ShareData; onClick recovers it through
		// getTag().
		delView.setTag(data);

		// The row itself is tagged with data.id, which is what refreshItem matches with
		// findViewWithTag.
		convertView.setTag(data.id);
		return convertView;
	}

	public boolean selectMode = false;

	/**
	 * Maps a list position to a data index, currently one to one. fillItemView and
	 * openFinishedFile both go through it, so overriding it shifts both lookups together.
	 */
	public int position2dataPosition(int position) {
		return position;
	}

	private void bindUploadItem(int position, SlideView convertView, ViewGroup parent, FileViewHolder viewHolder, ShareData data) {
		viewHolder.name.setText(data.name);

		switch (data.status) {
		case STAT_NEEDS_UPLOAD:
			setItemBusy(true, viewHolder);
			FileThumbLoader.setThumbnail(data.dataType, imageLoader, data.thumbnailUrl, viewHolder.icon, true);

			int percent = ShareFileUtil.percentOf(data.progress, data.length);
			viewHolder.progress.setProgress(percent);
			// Shows the percentage as text, for example 42 becomes "42 % ".
			viewHolder.percent.setText(new StringBuilder(String.valueOf(percent)).append(" % ").toString());

			// -1 is handled like the pending state. Any other value indexes EUploadStatus.values()
			// directly, so it must be a valid ordinal or the lookup throws
			// ArrayIndexOutOfBoundsException.
			int upLoadStatus = data.getTmpStatus(EKeySd.KEY_UPLAOD_STATUS.ordinal());
			if (upLoadStatus == -1) {
				viewHolder.status.setText("等待");
				viewHolder.progress.setVisibility(View.GONE);
			} else {

				switch (EUploadStatus.values()[upLoadStatus]) {
				case STAT_PENDING:
					viewHolder.status.setText("等待");
					viewHolder.progress.setVisibility(View.GONE);
					break;
				case STAT_UPLOADING:
					viewHolder.status.setText(ShareFileUtil.formatSpeed(data.Bps));
					viewHolder.progress.setVisibility(View.VISIBLE);
					break;
				case STAT_CANCELED:
					viewHolder.status.setText("取消");
					viewHolder.progress.setVisibility(View.GONE);
					break;
				case STAT_FAILED:
					viewHolder.status.setText("失败");
					viewHolder.progress.setVisibility(View.GONE);
					break;
				case STAT_FINISHED:
					viewHolder.status.setText("完成");
					viewHolder.progress.setVisibility(View.GONE);
					break;
				case STAT_PASSIVE_CANCEL:
					viewHolder.status.setText("Ta已经取消");
					viewHolder.progress.setVisibility(View.GONE);
					break;
				default:
					viewHolder.status.setText("Error");
					viewHolder.progress.setVisibility(View.GONE);
					break;
				}
			}
			break;

		// A finished upload is drawn as idle, with the local file as thumbnail source instead of
		// thumbnailUrl, plus its finish time and size in place of progress.
		case STAT_UPLOADED:
			setItemBusy(false, viewHolder);
			FileThumbLoader.setThumbnail(data.dataType, imageLoader, data.filePath, viewHolder.icon, true);
			viewHolder.status.setText("打开");
			viewHolder.time.setText(data.getFinishedTime());
			viewHolder.size.setText(data.getFormatLength());
			break;
		// Any other status keeps the row busy and shows an error label.
		default:
			setItemBusy(true, viewHolder);
			viewHolder.status.setText("*Error*");
			break;
		}
	}

	private View bindDownloadItem(int position, SlideView convertView, ViewGroup parent, FileViewHolder viewHolder, ShareData data) {
		viewHolder.name.setText(data.name);
		switch (data.status) {
		case STAT_NEEDS_DOWNLOAD:
			setItemBusy(true, viewHolder);
			FileThumbLoader.setThumbnail(data.dataType, imageLoader, data.thumbnailUrl, viewHolder.icon, true);
			int percent = ShareFileUtil.percentOf(data.progress, data.length);
			viewHolder.progress.setProgress(percent);
			viewHolder.percent.setText(new StringBuilder(String.valueOf(percent)).append(" % ").toString());

			// Same -1 convention as uploads, but read under the download-status key and indexed
			// into EDownLoadStatus.values().
			int dwStatus = data.getTmpStatus(EKeySd.KEY_DOWNLAOD_STATUS.ordinal());
			if (dwStatus == -1) {
				viewHolder.status.setText("等待");
				viewHolder.progress.setVisibility(View.GONE);
				convertView.setActionText("取消");
			} else {

				switch (EDownLoadStatus.values()[dwStatus]) {
				case STAT_PENDING:
					viewHolder.status.setText("等待");
					viewHolder.progress.setVisibility(View.GONE);
					convertView.setActionText("取消");
					break;
				case STAT_DOWNLOADING:
					viewHolder.status.setText(ShareFileUtil.formatSpeed(data.Bps));
					viewHolder.progress.setVisibility(View.VISIBLE);
					convertView.setActionText("取消");
					break;
				case STAT_STOPPED:
				// A stopped download and one cancelled by the other side share one label, and both
				// switch the slide action to delete.
				case STAT_PASSIVE_CANCEL:
					viewHolder.status.setText("Ta已经取消");
					viewHolder.progress.setVisibility(View.GONE);
					convertView.setActionText("删除");
					break;
				case STAT_CANCELED:
					viewHolder.status.setText("取消");
					viewHolder.progress.setVisibility(View.GONE);
					break;
				case STAT_FAILED:
					viewHolder.status.setText("失败");
					viewHolder.progress.setVisibility(View.GONE);
					convertView.setActionText("删除");
					break;
				case STAT_FINISHED:
					viewHolder.status.setText("完成");
					viewHolder.progress.setVisibility(View.GONE);
					convertView.setActionText("打开");
					break;
				case STAT_READY_DM:
					viewHolder.status.setText("等待接收");
					viewHolder.progress.setVisibility(View.GONE);
					convertView.setActionText("取消");
					break;
				default:
					viewHolder.status.setText("Error");
					viewHolder.progress.setVisibility(View.GONE);
					break;
				}
			}
			break;

		case STAT_INSTALLED:
		// Both installed and needs-install count as completed downloads and show the open action
		// with time and size.
		case STAT_NEEDS_INSTALL:
			setItemBusy(false, viewHolder);
			FileThumbLoader.setThumbnail(data.dataType, imageLoader, data.filePath, viewHolder.icon, true);
			viewHolder.status.setText("打开");
			viewHolder.time.setText(data.getFinishedTime());
			viewHolder.size.setText(data.getFormatLength());
			convertView.setActionText("打开");
			break;
		default:
			setItemBusy(true, viewHolder);
			viewHolder.status.setText("*Error*");
			break;
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		ShareData sd = (ShareData) v.getTag();
		if (sd == null) {
			Logger.debug("", "clickHappend sd == null");
		} else {
			if (sd.curStatus == EStatusSd.UPLOAD) {
				onUploadClick(null, sd);
			} else {
				onDownloadClick(null, sd);
			}
		}
	}

	/**
	 * The View argument is not read. For an unfinished upload, this sets isStopUpload and reports
	 * to transferOperator when the upload status is none, pending or uploading. It then removes
	 * the item from shareDataStore and the list in every upload state, including failed or
	 * cancelled. A finished upload is opened instead, and other statuses do nothing.
	 */
	private void onUploadClick(View v, ShareData data) {
		switch (data.status) {
		case STAT_NEEDS_UPLOAD:
			data.isStopUpload = true;
			int upLoadStatus = data.getTmpStatus(EKeySd.KEY_UPLAOD_STATUS.ordinal());
			if (upLoadStatus == -1) {
				this.transferOperator.onReceiveStatus(data.remoteId, data.id);
			} else {
				switch (EUploadStatus.values()[upLoadStatus]) {
				case STAT_PENDING:
					this.transferOperator.onReceiveStatus(data.remoteId, data.id);
					break;
				case STAT_UPLOADING:
					this.transferOperator.onReceiveStatus(data.remoteId, data.id);
					break;
				}
			}
			shareDataStore.remove(data);
			removeItem(data, true);

			break;
		case STAT_UPLOADED:
			ShareFileUtil.openFile(data.filePath, data.dataType, packageHelper, context);
			break;
		}
	}

	/**
	 * For an unfinished download, this reports to transferOperator in the none, pending,
	 * downloading and ready states, cancels any matching task and removes the item. For a
	 * completed item, it drops the task, deletes the file and removes the item. Other statuses do
	 * nothing.
	 */
	private void onDownloadClick(View v, ShareData data) {
		Logger.info(className, "---------------downloadClickControl-------");
		ZDMTask task;
		switch (data.status) {
		case STAT_NEEDS_DOWNLOAD:
			int downLoadStatus = data.getTmpStatus(EKeySd.KEY_DOWNLAOD_STATUS.ordinal());
			if (downLoadStatus == -1) {
				this.transferOperator.onSendStatus(data.remoteId, data.id);
			} else {
				switch (EDownLoadStatus.values()[downLoadStatus]) {
				case STAT_PENDING:
					this.transferOperator.onSendStatus(data.remoteId, data.id);
					break;
				case STAT_DOWNLOADING:
					this.transferOperator.onSendStatus(data.remoteId, data.id);
					break;
				case STAT_READY_DM:
					this.transferOperator.onSendStatus(data.remoteId, data.id);
					break;
				}
			}

			// Tasks are looked up by ShareData.classIdentity plus the item id; null means no task
			// exists, so only the list entry is removed.
			task = taskManager.findTaskByObject(ShareData.classIdentity, data.id);
			if (task != null) {
				task.cancel();
			}
			removeItem(data, true);

			break;
		case STAT_INSTALLED:
		case STAT_NEEDS_INSTALL:
			task = taskManager.findTaskByObject(ShareData.classIdentity, data.id);
			if (task != null)
				taskManager.removeTask(task);
			// File.delete returns false instead of throwing when the file is missing, and the item
			// is removed regardless.
			new File(data.filePath).delete();
			removeItem(data, true);
			break;
		}
	}

	/**
	 * Opens only completed downloads; every other status, including a finished upload, is ignored.
	 */
	public void openFinishedFile(int position) {
		ShareData data = (ShareData) getItem(position2dataPosition(position));
		switch (data.status) {
		case STAT_NEEDS_INSTALL:
		case STAT_INSTALLED:
			ShareFileUtil.openFile(data.filePath, data.dataType, packageHelper, context);
			break;
		default:
			break;
		}
	}

	/**
	 * With onDoneItemAll true this calls remove on shareDataDao, otherwise removeDone. Either way
	 * it drops the item from sourceItems and hands the list back to setItems so the adapter
	 * redraws. Every call in this class passes true.
	 */
	private void removeItem(ShareData data, boolean onDoneItemAll) {
		if (onDoneItemAll)
			shareDataDao.remove(data);
		else
			shareDataDao.removeDone(data);

		this.sourceItems.remove(data);
		setItems(this.sourceItems);
	}

	/**
	 * Finds the row under headerView by the id tag set in fillItemView, reads its FileViewHolder,
	 * and calls the matching bind method. It passes position -1 and a null parent, which the bind
	 * methods never read. Rows not found are skipped. Any exception, including a null data or a
	 * failed cast, is logged and swallowed.
	 */
	public void refreshItem(ShareData data) {
		try {
			LinearLayout rl = (LinearLayout) this.headerView.findViewWithTag(data.id);
			if (rl != null) {
				if (data != null) {
					FileViewHolder viewHolder = (FileViewHolder) rl.getTag(this.selectedPosition);
					if (data.curStatus == EStatusSd.UPLOAD) {
						this.bindUploadItem(-1, (SlideView) rl, null, viewHolder, data);
					} else {
						this.bindDownloadItem(-1, (SlideView) rl, null, viewHolder, data);
					}
				}
			}
		} catch (Exception e) {
			Logger.info(className, "refreshItem exception: " + e);
		}
	}

}
