/*
 * Shows a paged list of apps for one class code and drives each row's download, install and launch
 * button. onCreate reads the title and class code from the intent, builds the list and starts a
 * RecommendLoadTask; its result is appended to items and handed to the adapter, and loadNextPage
 * fetches later pages. Row state lives in each PkgBundleItem's status, download_status and
 * install_status fields. Clicks here, AppDownloadListener callbacks and ItemStatusReceiver
 * broadcasts change these fields, and bindItemView draws them. Rows carry their appId as view tag,
 * so a single row can be found and redrawn without rebuilding the list.
 */
package net.dx.cye.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.widget.base.ItemListAdapter;
import net.dx.cye.bean.PkgBundleItem;
import net.dx.cye.bean.ResultBean;
import net.dx.cye.config.AppConfig;
import net.daltarix.utils.ImageLoader;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.ZPackageHelper;
import net.talrolor.utils.ZPackageInstaller;
import net.talrolor.utils.DownloadTask;
import net.talrolor.utils.StringUtil;
import net.talrolor.utils.ApkStatusChecker;
import net.talrolor.utils.StorageUtil;
import net.talrolor.utils.Logger;
import net.talrolor.utils.NetworkUtils;
import net.talrolor.utils.DownloadManager2;
import net.talrolor.utils.SizeUtil;
import net.dx.views.DownloadProgress;

@SuppressLint("InflateParams")
public class AppListActivity extends BaseActivity implements View.OnClickListener, AppDownloadListener.ItemListener {

	private Context context ;
	private ListView listView;
	private View emptyView ;
	private View refreshButton;
	private ProgressBar progressBar ; 

	private RecommendAdapter adapter ;
	private ImageLoader imageLoader ;
	/**
	 * Built at field initialisation with a reference back to this activity; it is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver statusReceiver = new ItemStatusReceiver(this);

	private View headerView;
	private View footerView;

	DownloadManager2 downloadTaskManager;
	ZPackageHelper packageHelper;
	private AppDownloadListener downloadHelper;


	/**
	 * Holds every page loaded so far. findItemById searches it, and each successful load appends
	 * to it before passing it to the adapter.
	 */
	private List<PkgBundleItem> items;
	private String classCode ; 
	/** The last page loaded, and the load of the next one. */
	private ResultBean lastPage = new ResultBean();
	private RecommendLoadTask nextPageTask;
	/**
	 * Class name of the first item of the first non-empty page; rows with the same className get
	 * the hot tag background.
	 */
	public String highlightClassName = null ; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_app_list);
		updateNotificationBar();

		items = new ArrayList<PkgBundleItem>();

		downloadTaskManager = DownloadManager2.getInstance(context);
		packageHelper = ZPackageHelper.getInstance(context);

		Intent intent = getIntent();
		String topTitle = intent.getStringExtra("top_title");
		classCode = intent.getStringExtra("class_code") ;
		
		setTopBar(topTitle,false);

		initViews();
		// The listener is created here but only attached in onStart, so no download events are
		// delivered before the activity is started.
		initDownloadHelper();
		registerStatusReceiver();

		imageLoader = ImageLoader.getInstance(context);
		new RecommendLoadTask(classCode).execute();
		
	}

	/**
	 * 没有下载任务时删除下载目录
	 */
	private void updateNotificationBar() {
		int downloadTasks = DownloadManager2.getInstance(context).getTasks()
				.size();
		if (downloadTasks == 0 && FileUtil.isExists(AppConfig.NET_DOWNLOAD_DIR)) {
			FileUtil.delete(new File(AppConfig.NET_DOWNLOAD_DIR));
		}
	}

	private void initViews(){
		adapter = new RecommendAdapter(context)   ;
		listView = (ListView) findViewById(R.id.ay_al_list);
		emptyView = findViewById(R.id.ay_al_list_empty) ;
		progressBar = (ProgressBar) findViewById(R.id.ay_al_pb);
		
		LayoutInflater inflater = LayoutInflater.from(context);
			
		headerView = inflater.inflate(R.layout.padding_empty, null);
		footerView = inflater.inflate(R.layout.padding_empty, null);

		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		
		refreshButton  = emptyView.findViewById(R.id.refresh_tv) ;
		refreshButton.setOnClickListener(this);
		
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AppListScrollListener(this));
	}

	private void initDownloadHelper() {
		downloadHelper = new AppDownloadListener(context,this);
	}

	private void registerStatusReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_PKG_INSTALL_STATUS");
		filter.addAction("ACTION_NET_APK_ADDED");
		filter.addAction("ACTION_NET_APK_REMOVED");
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; the three action strings
		// must match those used by the senders.
		registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Negative counts show as "0" and counts below 10000 as plain digits. Larger ones are divided
	 * by 10000 and shown to one decimal with a suffix: 12345 gives "1.2" plus the suffix.
	 * String.format uses the default locale, so the decimal separator can vary.
	 */
	public String formatCount(long count) {
		if (count < 0) {
			return "0";
		} else if (count < 10000) {
			return count + "";
		} else {
			return String.format("%.1f", (float) count / 10000) + "万";
		}
	}
	
	//--------------Download Logic--------------
		private DownloadTask createTask(PkgBundleItem item,
				boolean installOnCompleted, boolean last_status_install) {
			return downloadTaskManager.enqueueDownload(item, false);
		}

	public class RecommendAdapter extends ItemListAdapter<PkgBundleItem>
			implements View.OnClickListener {

		private ApkStatusChecker helper;

		public RecommendAdapter(Context context) {
			super(context);
			helper = new ApkStatusChecker(context);
		}

		/**
		 * Installed and status checks run on the list before the base adapter stores it, so rows
		 * are first drawn with current states.
		 */
		@Override
		public void setItems(List<PkgBundleItem> items) {
			helper.markInstalledItems(items);
			helper.checkStatuses(items);
			super.setItems(items);
		}

		public void clear() {
			this.items = null;
		}

		/**
		 * Reuses convertView through a ViewHolder stored under the keyed tag R.id.item_al_icon,
		 * because the plain tag holds the item's appId, which refreshItemView uses to find the
		 * row. The text that depends on status is left to bindItemView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.lv_item_app_list, null);
				viewHolder.iconView = (ImageView) convertView.findViewById(R.id.item_al_icon);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_al_name);
				viewHolder.infoView = (TextView) convertView.findViewById(R.id.item_al_info);
				viewHolder.tagView = (TextView) convertView.findViewById(R.id.item_al_numbers);
				viewHolder.downloadButton = (DownloadProgress) convertView.findViewById(R.id.item_al_download_btn);
				viewHolder.toastView = (TextView) convertView.findViewById(R.id.item_al_toast);
				convertView.setTag(R.id.item_al_icon, viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag(R.id.item_al_icon);
			}
			
			viewHolder.infoView.setText(String
					.format(getResources().getString(
							R.string.app_recommend_number_size),
							formatCount(items.get(position).installCount),
							StringUtil.formatSize(items.get(position).size)));
			imageLoader.displayImageInto(items.get(position).icon_url,
					viewHolder.iconView,
					(int) context.getResources().getDimension(
							R.dimen.wh_item_max_icon),
					(int) context.getResources().getDimension(
							R.dimen.wh_item_max_icon), R.drawable.default_image);
			
			if(highlightClassName!=null && highlightClassName.equals(items.get(position).className) ) {
				viewHolder.tagView.setBackgroundResource(R.drawable.item_al_tag_hot);
			} else {
				viewHolder.tagView.setBackgroundResource(R.drawable.item_al_tag);
			}
			viewHolder.nameView.setText(items.get(position).appName);
			viewHolder.tagView.setText(String.format(getResources().getString(R.string.app_recommend_number)
					,items.get(position).className));
			// An empty or null reason is replaced on the item itself, so later redraws of this row
			// see the default text as well.
			if(items.get(position).recommenReason==null ||items.get(position).recommenReason.length()==0 ) {
				items.get(position).recommenReason = AppListActivity.this.getString(R.string.app_recommend_reason_default) ;
			}
			viewHolder.toastView.setText(String.format(getResources().getString(R.string.app_recommend_reason)
					,items.get(position).recommenReason));
			

			// The button carries its item as tag, so onItemClick can recover the item without
			// knowing the position.
			viewHolder.downloadButton.setTag(items.get(position));
			viewHolder.downloadButton.setOnClickListener(this);

			convertView.setTag(items.get(position).appId);

			return bindItemView(context, convertView, parent,items.get(position), viewHolder.downloadButton);
		}

		@Override
		public void onClick(View v) {
			onItemClick(v);
		}

		/**
		 * The branch is chosen by item.status, then by download_status. For status 0,
		 * download_status 1 stops an existing task; 0 and 2 reuse a found task or create one, and
		 * -1 and 4 always create one, each followed by pause. Status 1 installs a valid file,
		 * status 2 launches the app, and values that match no case do nothing.
		 */
		private void onItemClick(View view) {
			PkgBundleItem item = (PkgBundleItem) view.getTag();

			if (!StorageUtil.isExternalStorageAvailable()) {
				showShortToast("SD卡不可用，无法下载");
				return;
			}

			// Looked up by the item's appId under the "PkgBundleItem" key; it is null when no
			// download exists for the item.
			DownloadTask task = downloadTaskManager.findTaskByObj(
					"PkgBundleItem", item.appId);
			switch (item.status) {
			case 0:
				switch (item.download_status) {
				case 0:
					if (task == null)
						task = createTask(item, false, true);
					task.pause();
					break;
				case 1:
					if (task != null)
						task.stop();
					break;
				case 2:
					if (task == null)
						task = createTask(item, false, true);
					task.pause();
					break;
				case 4:
					task = createTask(item, false, true);
					task.pause();
					break;
				case -1:
					Logger.d(adapterName, "DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD");
					task = createTask(item, false, true);
					task.pause();
					break;
				default:

					break;
				}
				break;
			case 1: {
				Logger.d("test", "item.name:" + item);
				if (packageHelper.isValidApkFile(item.path)) {
					ZPackageInstaller.initialize(context);
					ZPackageInstaller.enqueueInstall(item);
				} else {
					// A missing or invalid file resets the item to status 0 with download_status
					// -1 and an empty path before a fresh download is queued.
					updateItemState(item, 0, -1, 0, -1, -10, "");
					task = createTask(item, false, true);
					task.pause();
				}
			}
				break;
			case 3: {
				// Resets to status 0 and download_status -1 while keeping size, install status and
				// path. It then re-enters onItemClick, which takes the status 0, download_status
				// -1 branch and queues a new download.
				updateItemState(item, 0, item.size, 0, -1, -10, "@@@");
				onItemClick(view);
			}
				break;
			case 2: {
				SizeUtil.launchApp(context, item.appPkg);
			}
				break;
			}
		}
	}

	/**
	 * Progress and status are always overwritten. The other fields use values that mean keep: -10
	 * for the two statuses, -1 for size and "@@@" for path. For example (item, 100, -1, 2, -10,
	 * -10, "@@@") changes only progress to 100 and status to 2.
	 */
	void updateItemState(PkgBundleItem item, long progress, long size,
			int status, int download_status, int install_status, String path) {
		item.progress = progress;
		item.status = status;

		if (download_status != -10)
			item.download_status = download_status;
		if (install_status != -10)
			item.install_status = install_status;
		if (size != -1)
			item.size = size;
		if (!path.equals("@@@"))
			item.path = path;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The install record task runs on every start, but only when a network is available.
		if (NetworkUtils.isNetworkAvailable(currentActivity)) {
			new InstallRecordTask(currentActivity).execute(new String[0]);
		}

		// Download events reach this list only between onStart and onStop; while the activity is
		// stopped, rows are not redrawn from them.
		downloadHelper.register();
	}

	@Override
	protected void onStop() {
		super.onStop();
		downloadHelper.unregister();
	}

	@Override
	public void onItemChanged(PkgBundleItem item) {
		refreshItemView(item);
	}

	/**
	 * 刷新下载列表某项视图
	 */
	protected void refreshItemView(PkgBundleItem item) {
		// 只刷新部分视图
		try {
			// findViewWithTag matches the appId tag set in getView. A row scrolled out of view is
			// not found here, and getView redraws it when it comes back. Exceptions are only
			// logged so that one bad row does not break the callback.
			View view = listView.findViewWithTag(item.appId);
			if (view != null) {
				DownloadProgress progress = (DownloadProgress) view
						.findViewById(R.id.item_al_download_btn);

				bindItemView(context, view, null, item, progress);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}


	/**
	 * Sets the bar and its text from item.status. Status 0 shows SizeUtil.percent of progress over
	 * size, and under download_status 1 a zero percent shows the waiting text instead of "0%".
	 * Statuses 1, 2 and 3 fill the bar to 100 and take their text from install_status or from the
	 * status itself. Unmatched values leave the previous text, and parent is not read, so
	 * refreshItemView passes null.
	 */
	public View bindItemView(Context context, View view, ViewGroup parent,
			PkgBundleItem item, DownloadProgress progress) {

		int percent;
		switch (item.status) {
		case 0:
			percent = SizeUtil.percent(item.progress, item.size);
			progress.setProgress(percent);

			switch (item.download_status) {
			case -1:
				progress.setText(getResources().getString(R.string.download_shared));
				break;
			case 0:
				progress.setText(getResources().getString(R.string.status_pending_app));
				break;
			case 1:
				if (percent == 0) {
					progress.setText(getResources().getString(R.string.status_waiting));
				} else {
					progress.setText(percent + "%");
				}
				break;
			case 2:
				progress.setText(getResources().getString(R.string.status_stopped_app));
				break;

			case 4:
				progress.setText(getResources().getString(R.string.status_reload_app));
				break;
			case 5:
				progress.setText(getResources().getString(R.string.status_toinstall_app));
				break;
			default:
				break;
			}
			break;
		case 1:
			progress.setProgress(100);

			switch (item.install_status) {
			case -1:
				progress.setText(getResources().getString(R.string.status_install_app));
				break;
			case 0:
				progress.setText(getResources().getString(R.string.status_toinstall_app));
				break;
			case 1:
				progress.setText(getResources().getString(R.string.status_installing_app));
				break;
			case 2:
				progress.setText(getResources().getString(R.string.status_open_app));
				break;
			case 3:
				progress.setText(getResources().getString(R.string.status_install_app));
				break;
			default:
				break;
			}
			break;
		case 2:
			progress.setProgress(100);
			progress.setText(getResources().getString(R.string.status_open_app));
			break;
		case 3:
			progress.setProgress(100);
			progress.setText(getResources().getString(R.string.status_need_update));

			break;
		}

		return view;
	}

	/**
	 * Joins package and version name: "com.example.app" and "1.2" give "com.example.app_1.2.apk".
	 * ItemStatusReceiver looks for this name under the download directory.
	 */
	String buildApkFileName(PkgBundleItem item) {
		StringBuilder sb = new StringBuilder();
		return sb.append(item.appPkg).append("_").append(item.appVersionName)
				.append(".apk").toString();
	}

	/**
	 * Linear search by item id or package name; returns the first match or null. Each item's appId
	 * must be non-null.
	 */
	PkgBundleItem findItemById(String id) {
		for (PkgBundleItem item : items) {
			// appId is compared first, then the id is compared with appPkg, so one lookup serves
			// both item ids and package names from broadcasts.
			if (item.appId.equals(id) || id.equals(item.appPkg)) {
				return item;
			}
		}
		return null;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(statusReceiver);
	}
	
	/**
	 * At the list's end: loads the page after the last one loaded, unless that was the last page or
	 * its load still runs.
	 */
	void loadNextPage() {
		if (lastPage.currPage < lastPage.countPage
				&& (nextPageTask == null || nextPageTask.getStatus() == AsyncTask.Status.FINISHED)) {
			nextPageTask = new RecommendLoadTask(classCode);
			// Requests the page after the one last stored; lastPage is only replaced on a
			// successful load.
			nextPageTask.page = lastPage.currPage + 1;
			nextPageTask.execute();
		}
	}

	/**
	 * Each instance loads one page for its class code off the main thread. page defaults to 1, so
	 * onCreate and the refresh click load the first page.
	 */
	private class RecommendLoadTask extends AsyncTask<Void, Void, ResultBean>{

		private String classCode;
		private int page = 1;
		
		public RecommendLoadTask (String classCode){
			this.classCode = classCode;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE) ; 
		}
		@Override
		protected ResultBean doInBackground(Void... params) {
			return loadRecommendations(params) ;
		}
		
		@Override
		protected void onPostExecute(ResultBean result) {
			onLoaded(result) ;
		}
		 
		protected ResultBean loadRecommendations(Void... params) {
			int installApps = page ; 
			int showGifts = 10 ; 
			// Sends the page number and the constant 10, together with the class code.
			return AppApi.queryClassApps(installApps, showGifts, classCode) ;
		}
		
		protected void onLoaded(ResultBean result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.VISIBLE);
			// A result with this particular status text leaves items and lastPage unchanged; the
			// empty view is still attached below.
			if (result.status.equals("请求返回内容为空，请重试！")) {
			} else {
				if (result.success) {
					// Only the first non-empty page sets the highlight, since items is empty only
					// at that point.
					if(items.isEmpty() && result.bundleItems.size()>0) {
						highlightClassName = result.bundleItems.get(0).className ; 
					}
					// New items are appended to the stored list, and the full list goes back to
					// the adapter, whose setItems reruns its status checks over every item.
					adapter.clear() ; 
					items.addAll(result.bundleItems) ; 
					adapter.setItems(items) ; 
					lastPage = result ;
				} else {
					showShortToast("数据获取失败，请重试！");
				}
			}
			listView.setEmptyView(emptyView);
		}
		

	}
	
	@Override
	public void onClick(View v) {
		// The empty view's refresh button starts a new load of the first page.
		new RecommendLoadTask(classCode).execute() ;
	}

	private class ViewHolder {

		public TextView nameView;
		public ImageView iconView;
		public TextView infoView;
		public TextView tagView;
		public TextView toastView;
		public DownloadProgress downloadButton;
 
	}
}
