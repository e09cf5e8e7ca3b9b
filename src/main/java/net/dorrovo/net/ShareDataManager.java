/*
 * Keeps persisted share records split into upload and download lists, plus an in-memory done list,
 * and coordinates stopping or cancelling active transfers. Records are stored as Gson JSON bytes
 * in a DbHelperBase table through the inner store. load rebuilds allList, uploadList and
 * downloadList from that table at construction, and add, removeById and save write back to it. The
 * stop, clear and cancel methods walk live tasks from a ShareDownloadManager and a ShareDataSource
 * and decode each record's temporary status ordinal. Transfers not yet in a terminal state are
 * reported to the view-layer ShareDataManager before they are cleared or cancelled.
 */
package net.dorrovo.net;

import static net.dorrovo.net.ZDMTask.EDownLoadStatus.STAT_FAILED;
import static net.dorrovo.net.ZDMTask.EDownLoadStatus.STAT_FINISHED;
import static net.dorrovo.net.ZDMTask.EDownLoadStatus.STAT_PASSIVE_CANCEL;
import static net.dorrovo.net.ZDMTask.EDownLoadStatus.STAT_STOPPED;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import net.dx.cye.bean.ShareData;
import net.dx.cye.bean.ShareData.EKeySd;
import net.dx.cye.bean.ShareData.EStatusSd;
import net.dorrovo.net.HttpSocket.EUploadStatus;
import net.dorrovo.net.ZDMTask.EDownLoadStatus;
import net.dx.cye.transmission.view.EB_Action;
import net.dx.cye.transmission.view.FileThumbLoader;
import net.talrolor.utils.DbHelperBase;
import net.talrolor.utils.Logger;

public class ShareDataManager {

	public Gson gson;
	public Gson exposeGson;

	/**
	 * Every record in uploadList or downloadList is also in allList, and add and removeById keep
	 * the pair in step. doneList is not written by save or filled by load.
	 */
	private List<ShareData> downloadList = new ArrayList<ShareData>();
	private List<ShareData> uploadList = new ArrayList<ShareData>();
	private List<ShareData> allList = new ArrayList<ShareData>();
	private List<ShareData> doneList = new ArrayList<ShareData>();
	private static ShareDataManager instance;

	private ShareDataStore store;
	private final static String TAG = ShareDataManager.class.getSimpleName();

	private Context context;

	public final boolean initialized = false;

	/**
	 * The Context from the first call is kept for the life of the singleton; contexts passed later
	 * are ignored.
	 */
	public static synchronized ShareDataManager getInstance(Context context) {
		if (instance == null) {
			instance = new ShareDataManager(context);
		}
		return instance;
	}

	/**
	 * The table is read before the constructor returns, so the lists are already filled when
	 * getInstance hands out the instance.
	 */
	private ShareDataManager(Context context) {
		this.context = context;
		store = new ShareDataStore(this.context);
		gson = new Gson();
		exposeGson = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation().create();
		load();

	}

	/**
	 * Adapter that lets DbHelperBase store ShareData under its id, turning records into JSON bytes
	 * and back with the outer gson.
	 */
	private class ShareDataStore extends DbHelperBase {

		final String dbName = "ShareDataDB";

		public ShareDataStore(Context context) {
			super(context, TAG);
			createTable(dbName);
		}

		@Override
		public String getId(Object item) {
			return getKey((ShareData) item);
		}

		@Override
		public void setId(Object item, String key) {
			setKey((ShareData) item, key);
		}

		@Override
		public Object fromBytes(byte[] rawBytes) {
			return deserialize(rawBytes);
		}

		@Override
		public byte[] toBytes(Object item) {
			return serialize((ShareData) item);
		}

		public byte[] serialize(ShareData item) {

			// getBytes here and new String in deserialize both use the platform default charset,
			// so stored bytes must be read back under the same one.
			return gson.toJson(item).getBytes();
		}

		public ShareData deserialize(byte[] rawBytes) {
			String str = new String(rawBytes);
			ShareData ret = null;
			try {
				// Only ClassCastException is caught; in that case it is logged and null is
				// returned.
				ret = gson.fromJson(str, ShareData.class);
			} catch (ClassCastException e) {
				Logger.logException(e);
			}
			return ret;
		}

		public String getKey(ShareData item) {
			return ((ShareData) item).id;
		}

		public void setKey(ShareData item, String key) {
			((ShareData) item).id = key;
		}

	}

	public void save() {
		store.saveAll(store.dbName, allList);
	}

	public void load() {
		uploadList.clear();
		downloadList.clear();
		allList.clear();

		// Records whose curStatus is UPLOAD go to uploadList, and every other status, DOWLOAD
		// included, goes to downloadList. doneList is left untouched.
		allList.addAll(store.loadAll(store.dbName));

		for (ShareData sd : allList) {
			if (sd.curStatus == EStatusSd.UPLOAD) {
				uploadList.add(sd);
			} else {
				downloadList.add(sd);
			}
		}

	}

	public void add(ShareData shareData) {

		List<ShareData> list;

		if (shareData.curStatus == EStatusSd.UPLOAD) {
			list = uploadList;
		} else {
			list = downloadList;
		}

		synchronized (list) {
			// The duplicate check uses ShareData.equals within the chosen list. A duplicate is not
			// added again, but it is still written to the store below.
			if (!list.contains(shareData)) {
				list.add(shareData);
				allList.add(shareData);
			}
		}
		store.save(store.dbName, shareData);
	}

	public ShareData findById(String id, boolean isUpload) {
		List<ShareData> list = (isUpload) ? uploadList : downloadList;
		synchronized (list) {
			// Returns the first record in the chosen list whose id equals the given id, or null if
			// none does.
			for (ShareData sharedata : list) {
				if (sharedata.id.equals(id)) {
					// found
					return sharedata;
				}
			}
		}
		return null;
	}

	public void remove(ShareData shareData) {
		// Which list is searched depends on the record's curStatus at the time of this call.
		removeById(shareData.id, shareData.curStatus);
	}

	public void removeById(String id, EStatusSd type) {
		List<ShareData> removed = new ArrayList<ShareData>();
		List<ShareData> list = (type == EStatusSd.UPLOAD) ? uploadList
				: downloadList;
		synchronized (list) {
			for (ShareData sharedata : list) {
				if (sharedata.id.equals(id)) {
					// found
					removed.add(sharedata);
					// Because of the break, only the first match is collected, so a second record
					// with the same id stays in the list. The store delete below runs even when
					// nothing matched.
					break;
				}
			}
			while (!removed.isEmpty()) {
				ShareData removeOne = removed.remove(0);
				list.remove(removeOne);
				allList.remove(removeOne);
			}
		}
		store.delete(store.dbName, id);
	}

	public List<ShareData> getList(boolean isUpload) {
		// Returns the live list; the methods here synchronize on it while iterating.
		return (isUpload) ? uploadList : downloadList;
	}

	public List<ShareData> getAll() {
		return allList;
	}

	public List<ShareData> getDoneList() {
		return doneList;
	}

	public void removeDone(ShareData shareData) {
		synchronized (doneList) {
			doneList.remove(shareData);
		}
	}

	public void clearDone() {
		synchronized (doneList) {
			doneList.clear();
		}
	}

	/**
	 * Synchronized on this manager, as is cancelByRemoteId. Ended transfers in the done list are
	 * put back through add, which also stores them, and the rest are reported to the view manager
	 * as still running. The source and the done list are then cleared.
	 */
	public synchronized void stopAll(ShareDataSource source,
			ShareDownloadManager mDownloadManager) {
		final net.dx.cye.transmission.view.ShareDataManager sm = net.dx.cye.transmission.view.ShareDataManager
				.getInstance(context);

		for (ShareData shareData : getDoneList()) {
			if (shareData.curStatus == EStatusSd.DOWLOAD) {
				int code = shareData
						.getTmpStatus(EKeySd.KEY_DOWNLAOD_STATUS.ordinal());
				// A code of -1 means no status was recorded and gives null, which matches no
				// terminal state, so the record is reported as in progress. Any other code is an
				// ordinal; for example, 0 maps to the first EDownLoadStatus constant.
				EDownLoadStatus status = code == -1 ? null
						: EDownLoadStatus.values()[code];
				if (status != STAT_FINISHED && status != STAT_FAILED
						&& status != STAT_STOPPED
						&& status != STAT_PASSIVE_CANCEL) {
					// download exist
					sm.onSendStatus(shareData.remoteId, shareData.id);

				} else {
					// download finished
					add(shareData);
				}

			} else {
				// Any curStatus other than DOWLOAD is handled as an upload. The upload terminal
				// states are FINISHED, FAILED and PASSIVE_CANCEL, with no STOPPED.
				int code = shareData
						.getTmpStatus(EKeySd.KEY_UPLAOD_STATUS.ordinal());
				EUploadStatus status = code == -1 ? null
						: EUploadStatus.values()[code];
				if (status != EUploadStatus.STAT_FINISHED
						&& status != EUploadStatus.STAT_FAILED
						&& status != EUploadStatus.STAT_PASSIVE_CANCEL) {
					// upload exist
					sm.onReceiveStatus(shareData.remoteId, shareData.id);
				} else {
					// upload finished
					add(shareData);
				}
			}
		}
		source.clearAll();
		clearDone();
	}

	/**
	 * clear all download and upload tasks.
	 */
	public void clearTasks(ShareDataSource source,
			ShareDownloadManager mDownloadManager) {
		// Reports every download task still running and clears the download manager before
		// broadcasting Clear_Dl. It then does the same for uploads, using the source and Clear_Ul.
		final net.dx.cye.transmission.view.ShareDataManager sm = net.dx.cye.transmission.view.ShareDataManager
				.getInstance(context);

		// clear all registered download process

		for (ZDMTask task : mDownloadManager.getAllTasks()) {
			ShareData shareData = ShareFileUtil.findShareDataForTask(
					mDownloadManager, task, this);
			// Tasks with no matching ShareData are skipped.
			if (shareData == null) {
				continue;
			}

			int code = shareData
					.getTmpStatus(EKeySd.KEY_DOWNLAOD_STATUS.ordinal());
			if (code == -1) {
			} else {
				EDownLoadStatus status = EDownLoadStatus.values()[code];
				if (status == STAT_FINISHED || status == STAT_FAILED
						|| status == STAT_STOPPED
						|| status == STAT_PASSIVE_CANCEL) {
					// if download is end, do nothing
					continue;
				}
			}
			// Reached when the code is -1 or the status is not terminal.
			sm.onSendStatus(shareData.remoteId, shareData.id);
		}

		// clear all data
		mDownloadManager.clearAll();

		// Sent only after the download manager has been cleared.
		FileThumbLoader.sendBroadcastAction(context, EB_Action.Clear_Dl, null);

		// clear all registered Upload process
		for (ShareData shareData : source.getShareDataList()) {
			int code = shareData
					.getTmpStatus(EKeySd.KEY_UPLAOD_STATUS.ordinal());
			if (code == -1) {
			} else {
				EUploadStatus status = EUploadStatus.values()[code];
				if (status == EUploadStatus.STAT_FINISHED
						|| status == EUploadStatus.STAT_FAILED
						|| status == EUploadStatus.STAT_PASSIVE_CANCEL) {
					continue; // do nothing
				}
			}
			sm.onReceiveStatus(shareData.remoteId, shareData.id);
		}
		// Cleared only after the loop above has read every upload from this same source.
		source.clearAll();
		FileThumbLoader.sendBroadcastAction(context, EB_Action.Clear_Ul, null);
	}

	/** cancel the shareData */
	public synchronized void cancelByRemoteId(
			ShareDownloadManager mDownloadManager, ShareDataSource source,
			String trId) {

		// Unlike clearTasks, this keeps tasks and sources in place and only cancels transfers tied
		// to trId.
		final net.dx.cye.transmission.view.ShareDataManager sm = net.dx.cye.transmission.view.ShareDataManager
				.getInstance(context);

		// clear all registered download process

		for (ZDMTask task : mDownloadManager.getAllTasks()) {
			ShareData shareData = ShareFileUtil.findShareDataForTask(
					mDownloadManager, task, this);
			if (shareData == null) {
				continue;
			}

			int code = shareData
					.getTmpStatus(EKeySd.KEY_DOWNLAOD_STATUS.ordinal());
			if (code == -1) {
			} else {
				EDownLoadStatus status = EDownLoadStatus.values()[code];
				if (status == STAT_FINISHED || status == STAT_FAILED
						|| status == STAT_STOPPED
						|| status == STAT_PASSIVE_CANCEL) {
					// if download is end, do nothing
					continue;
				}
			}

			// Only non-terminal download tasks whose remoteId equals trId get here. Each is
			// passively cancelled before the view is notified.
			if (shareData.remoteId.equals(trId)) {
				task.passiveCancel();
				sm.onSendStatus(shareData.remoteId, shareData.id);
			}
		}

		// clear all registered Upload process
		for (ShareData shareData : source.getShareDataList()) {

			// Download records held by the source are skipped; only uploads are checked in this
			// loop.
			if (shareData.curStatus == EStatusSd.DOWLOAD) {
			} else {
				int code = shareData
						.getTmpStatus(EKeySd.KEY_UPLAOD_STATUS.ordinal());
				if (code == -1) {
				} else {
					EUploadStatus status = EUploadStatus.values()[code];
					if (status == EUploadStatus.STAT_FINISHED
							|| status == EUploadStatus.STAT_FAILED
							|| status == EUploadStatus.STAT_PASSIVE_CANCEL) {
						continue; // do nothing
					}
				}

				if (shareData.remoteId.equals(trId)) {
					// The upload is marked PASSIVE_CANCEL through the source before the view
					// manager is told.
					source.setUploadStatus(shareData,
							EUploadStatus.STAT_PASSIVE_CANCEL);
					sm.onReceiveStatus(shareData.remoteId, shareData.id);
				}
			}
		}
	}

	/** collect the all ShareData tasks **/
	public List<ShareData> collectShareData(ShareDataSource source,
			ShareDownloadManager mDownloadManager) {
		// collect DownloadManager
		List<ShareData> ret = new ArrayList<ShareData>();

		// ret was just created empty, so this block always runs.
		if (ret.size() < 1) {

			if (source != null) {
				ret.addAll(source.getShareDataList());
			}

			if (mDownloadManager != null) {
				for (ZDMTask task : mDownloadManager.getAllTasks()) {
					ShareData shareData = ShareFileUtil.findShareDataForTask(
							mDownloadManager, task, instance);
					if (shareData != null) {
						ret.add(shareData);
					}
				}
			}

		}
		return ret;
	}

}
