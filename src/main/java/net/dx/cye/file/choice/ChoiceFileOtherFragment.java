/*
 * Lets the user browse external storage one folder at a time and pick files to share. Each
 * directory is listed on a background task, with folders shown first and then files, each group
 * sorted by name. onCreateView builds the list and calls loadFiles, which reads the map of
 * already-chosen files and the other-file count from the hosting activity. loadDirectory then runs
 * a FileLoadTask, whose result sets currentPath and refills the adapter. Clicking a folder
 * descends into it; clicking a file toggles its checkbox, subject to per-type limits in share
 * mode, and goBack walks up toward the storage root.
 */
package net.dx.cye.file.choice;

import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseFragment;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.FileUtil.FILE_TYPE;
import net.talrolor.utils.FileUtil.FILE_TYPE_MIME;
import net.talrolor.utils.Logger;
import net.talrolor.utils.StorageUtil;

/**
 * Implements Comparator so the fragment itself can be passed to Collections.sort in showList.
 */
public class ChoiceFileOtherFragment extends BaseFragment implements OnClickListener,
		OnItemClickListener, Comparator<FileInfoBean> {

	private TextView pathView;
	private TextView backView;
	private ListView listView;
	private TextView emptyView;
	private View loadingView;

	private View rootView;

	/**
	 * Set in onCreate; supplies share info and holds the per-type selection counters that
	 * onItemClick reads.
	 */
	ChoiceFileActivity activity;

	private FileBaseAdapter adapter;
	private String rootPath;
	private String currentPath;

	/**
	 * Stays null until the first scan runs, and loadFiles uses that to choose between starting at
	 * the root and rescanning currentPath; it is assigned on the worker thread.
	 */
	private List<FileInfoBean> fileList;

	/**
	 * Keyed by bean id; listFileInfos leaves out any file whose id is already here, so it must be
	 * set by loadFiles before the first scan.
	 */
	private Map<String, FileInfoBean> fileMap;

	@Override
	public int compare(FileInfoBean lhs, FileInfoBean rhs) {
		return compareBeans(lhs, rhs);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a ChoiceFileActivity, otherwise this cast throws ClassCastException.
		activity = (ChoiceFileActivity) getActivity();

		Logger.e(tag, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_choice_file_other, container, false);

		pathView = (TextView) rootView.findViewById(R.id.ft_choice_file_other_tv_path);
		backView = (TextView) rootView.findViewById(R.id.ft_choice_file_other_tv_back);
		listView = (ListView) rootView.findViewById(R.id.ft_choice_file_other_lv_data);
		emptyView = (TextView) rootView.findViewById(R.id.ft_choice_file_other_empty);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.listview_empty_other, 0, 0);
		loadingView = rootView.findViewById(R.id.ft_choice_file_other_loading);

		adapter = new ChoiceOtherAdapter(activity);
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new OtherScrollListener(this));

		backView.setOnClickListener(this);
		// Passing true fills fileMap before any scan reads it.
		loadFiles(true);

		return rootView;
	}

	/**
	 * 加载所有文件
	 * 
	 * @param contentChanged
	 *            内容是否变化
	 */
	private void loadFiles(boolean contentChanged) {
		// Without mounted storage nothing is loaded and fileMap stays unset.
		if (!StorageUtil.isExternalStorageMounted()) {
			return;
		}
		if (contentChanged){
			fileMap = activity.getShareInfo().getFileAllMap();
			List<FileInfoBean> localFileList = activity.getShareInfo().getFileList(FILE_TYPE.OTHER);
			// Resets the OTHER counter to the number of OTHER files in share info; baseOtherCount
			// keeps the same starting value.
			activity.otherCount = localFileList.size();
			activity.baseOtherCount = activity.otherCount;
		}
		File sdcard = Environment.getExternalStorageDirectory();
		rootPath = sdcard.getAbsolutePath();

		// The first load starts at the storage root; later loads rescan the current folder, so a
		// refresh keeps the user where they are.
		if (fileList == null)
			loadDirectory(sdcard);
		else loadDirectory(new File(currentPath));
	}

	protected void loadDirectory(File currentDir) {
		// Above API 10 the task runs on the shared FileUtils.threadPool; on older versions it uses
		// execute().
		if (VERSION.SDK_INT > 10)
			new FileLoadTask().executeOnExecutor(FileUtils.threadPool, currentDir);
		else new FileLoadTask().execute(currentDir);

	}

	/**
	 * 刷新文件列表
	 * 
	 * @param refresh
	 *            内容是否需要再次加载
	 */
	public void refresh(boolean refresh) {
		// true rereads share info and rescans the folder; false only redraws rows, for example
		// after checkbox state changes.
		if (refresh)
			loadFiles(true);
		else // other change not affected by contents
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FileInfoBean bean = adapter.getItem(position);
		if (bean.getType() == FILE_TYPE.FOLDER) { // 文件夹进入其下级目录
			loadDirectory(new File(bean.getFilePath()));
		} else {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (activity.shareMode) {
				int count = 0;
				int limitCount = 0;
				String limitType = "";
				// A checked box means this click will uncheck it, so the count drops by one.
				// Example: musicCount 200 with an unchecked song gives 201 > 200, so a toast is
				// shown and nothing toggles; unchecking at 200 gives 199 and is allowed.
				int symbol = holder.checkBox.isChecked() ? -1 : 1;

				switch (bean.getType()) {
				case MUSIC:
					count = activity.musicCount + symbol;
					limitType = "音乐";
					limitCount = 200;
					break;
				case VIDEO:
					count = activity.videoCount + symbol;
					limitType = "视频";
					limitCount = 100;
					break;
				case PHOTO:
					count = activity.photoCount + symbol;
					limitType = "图片";
					limitCount = 400;
					break;
				case DOC:
					count = activity.docCount + symbol;
					limitType = "文档";
					limitCount = 100;
					break;
				case APP:
					count = activity.appCount + symbol;
					limitType = "应用";
					limitCount = 100;
					break;
				case OTHER:
					count = activity.otherCount + symbol;
					limitType = "其它";
					limitCount = 100;
					break;
				// Leaves count and limitCount at 0; folders are already handled above, so this
				// case is not reached.
				case FOLDER:
					break;
				}
				if (count > limitCount) {
					activity.showLimitToast(limitType, limitCount); // 一次发送limitCount个
				} else {
					holder.checkBox.toggle();
					activity.onFileChecked(bean, holder);
					Logger.e(tag, "onItemClick() "+limitType+" sharedCount = " + count);
				}
			} else {
				// Outside share mode, files toggle without any limit.
				holder.checkBox.toggle();
				activity.onFileChecked(bean, holder);
			}
		}
	}

	/**
	 * 根据当前目录获取文件及其文件夹的信息
	 * 
	 * @param currentDir
	 *            当前目录
	 * @return 文件及其文件夹的信息列表
	 */
	public List<FileInfoBean> listFileInfos(File currentDir) {
		List<FileInfoBean> beanList = new ArrayList<FileInfoBean>();
		File[] files = currentDir.listFiles();
		if (files != null) {
			for (File f : files) {
				long len = f.length();
				// Only files whose length() is positive are listed, so empty files are skipped;
				// directories are listed whatever length() returns.
				if (len > 0 || f.isDirectory()) {
					FileInfoBean bean = new FileInfoBean(AppConfig.APP_PACKAGE_NAME, f.getAbsolutePath());
					bean.setFilePath(f.getAbsolutePath());
					bean.setName(f.getName());
					bean.setTime(f.lastModified());
					if (f.isDirectory()) {
						bean.setType(FILE_TYPE.FOLDER);
						bean.setMime(FILE_TYPE_MIME.FOLDER);
						beanList.add(bean);
					} else {
						bean.setSize(len);
						bean.setMime(FileUtil.getFileMime(new File(bean.getFilePath()), activity));
						switch (bean.getMime()) {
						case APP:
							bean.setType(FILE_TYPE.APP);
							break;
						case MUSIC:
							bean.setType(FILE_TYPE.MUSIC);
							break;
						case VIDEO:
							bean.setType(FILE_TYPE.VIDEO);
							break;
						case PHOTO:
							bean.setType(FILE_TYPE.PHOTO);
							break;
						case TXT:
						case WORD:
						case EXCEL:
						case PPT:
						case PDF:
							bean.setType(FILE_TYPE.DOC);
							break;
						default:
							bean.setType(FILE_TYPE.OTHER);
							break;
						}
						// The id is built from the package name and absolute path; folders skip
						// this filter and are always listed.
						if (!fileMap.containsKey(bean.getId())) { // 非已经选择分享的文件
							beanList.add(bean);
						}
					}
				}
			}
		}
		return beanList;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ft_choice_file_other_tv_back:
			goBack();
			break;
		}

	}

	public boolean goBack() {
		boolean backed;
		// At the root, or before the first load sets currentPath, this returns true so the
		// activity may exit.
		if (currentPath != null && rootPath != null && !rootPath.equals(currentPath)) {
			// Example: /storage/emulated/0/Music gives /storage/emulated/0.
			String parent = currentPath.substring(0, currentPath.lastIndexOf("/"));
			loadDirectory(new File(parent));
			// false means the back press was handled here; the parent loads asynchronously.
			backed = false;
		} else {
			backed = true;
		}
		activity.forceExit = backed;
		return backed;
	}

	public void showList(List<FileInfoBean> list) {
		Collections.sort(list, this); // 排序
		adapter.setItems(list);
	}

	/**
	 * Folders sort before files, and names compare with String.compareTo, which is case-sensitive,
	 * so "Zoo" sorts before "apple". Example: folder "b" against file "a" returns -1, so the
	 * folder comes first.
	 */
	public int compareBeans(FileInfoBean lhs, FileInfoBean rhs) { // sort
		boolean lFolder =  lhs.getMime() == FILE_TYPE_MIME.FOLDER;
		boolean rFolder = rhs.getMime() == FILE_TYPE_MIME.FOLDER;
		
		int result;
		if (lFolder && rFolder){
			result = lhs.getName().compareTo(rhs.getName());
		} else if (lFolder){
			result = -1;
		} else if (rFolder){
			result = 1;
		} else {
			result = lhs.getName().compareTo(rhs.getName());
		}
		return result;
	}

	/** 加载文件列表 */
	class FileLoadTask extends AsyncTask<File, Integer, List<FileInfoBean>> {
		/**
		 * Set on the worker thread in scanDirectory and read on the UI thread in applyResult.
		 */
		File currentDir = null;

		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the empty view so it does not show while the list is still loading.
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<FileInfoBean> doInBackground(File... params) {
			return scanDirectory(params);
		}

		protected List<FileInfoBean> scanDirectory(File[] param) {
			currentDir = param[0];
			fileList = listFileInfos(currentDir);
			return fileList;
		}

		@Override
		protected void onPostExecute(List<FileInfoBean> result) {
			applyResult(result);
		}

		protected void applyResult(List<FileInfoBean> result) {
			super.onPostExecute(result);
			loadingView.setVisibility(View.GONE);
			// currentPath changes only once a scan finishes, so goBack during loading still uses
			// the previous folder.
			currentPath = currentDir.getAbsolutePath();
			// The back control is hidden only when the shown folder is the storage root.
			backView.setVisibility(rootPath.equals(currentPath) ? View.GONE : View.VISIBLE);
			pathView.setText(currentDir.getAbsolutePath());
			showList(result);
		}
	}
}
