/*
 * Lets the user pick document files to share by walking external storage on a background thread
 * and showing the matches in a list. startScan first loads the documents already shared, then
 * starts a thread running DocScanFinishTask. scanDirectory recurses through storage, and
 * addDocFile adds each document that is not already shared and schedules a delayed list refresh.
 * DocHandler performs that refresh on its looper, holding the same lock as the scanning side, and
 * hands fileList to the adapter. Taps toggle a checkbox and report the file to the activity; in
 * share mode, selections are capped at 100 documents.
 */
package net.dx.cye.file.choice;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseFragment;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.FileUtil.FILE_TYPE;
import net.talrolor.utils.Logger;
import net.talrolor.utils.StorageUtil;
import net.talrolor.utils.StringUtil;

public class ChoiceFileDocFragment extends BaseFragment implements OnItemClickListener{
	
	private View rootView;
	private ListView listView;
	private TextView emptyView;
	private View loadingView;
	
	ChoiceFileActivity activity;
	
	private FileBaseAdapter adapter;//列表适配器
	
	/**
	 * 当前扫描结果的文件列表
	 */
	private List<FileInfoBean> fileList;
	/**
	 * 已存在于共享列表中的文件列表
	 */
	private List<FileInfoBean> existingFiles;
	
	/**
	 * 扫描文档的线程对象
	 */
	Thread scanThread;

	/**
	 * Set to true by addDocFile once a document has been added; scheduleUpdate reads it to pick
	 * between STATE_SCANNING and STATE_IDLE.
	 */
	private boolean hasNewFile = false;
	public static final int STATE_IDLE = 0;
	public static final int STATE_SCANNING = 1;
	public static final int STATE_FINISHED = 2;
	/**
	 * Read by DocHandler while it holds lock; only STATE_FINISHED replaces the loading view with
	 * the empty text.
	 */
	int scanState;
	DocHandler handler ;
	
	
	/**
	 * Guards fileList, which the scanning thread (addDocFile), stopScan and DocHandler all touch.
	 */
	private Object lock = new Object();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ChoiceFileActivity) getActivity();
		Logger.e(tag, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_choice_file_document, container, false);
		// Must exist before startOrUpdate runs, because scheduleUpdate posts through it; it binds
		// to the looper of the thread calling onCreateView.
		handler = new DocHandler(this);
		listView = (ListView) rootView.findViewById(R.id.ft_choice_file_document_lv_data);
		emptyView = (TextView) rootView.findViewById(R.id.ft_choice_file_document_empty);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.listview_empty_doc, 0, 0);
		loadingView = rootView.findViewById(R.id.ft_choice_file_document_loading);
		if(activity.shareMode){
			emptyView.setText("未搜索到可共享的文档！");
		}
		// While scanning, the loading view acts as the list's empty view, so an empty list shows
		// progress until DocHandler swaps in emptyView.
		listView.setEmptyView(loadingView);
		adapter = new ChoiceDocAdapter(activity);		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
			
		startOrUpdate();
		return rootView;
	}
	
	/**
	 * <p>尚未扫描时开始扫描，否则只刷新显示</p>
	 */
	private void startOrUpdate(){
		// scanThread is null before the first scan and again after stopScan, so a device change
		// leads to a fresh scan here.
		if (scanThread == null) {
			startScan();
		}else{
			//一次只允许一个消息在队列中，只有在显示完更新的内容之后，下一次更新才有效
			scheduleUpdate();
		}
	}
	
	//设备变化时重新扫描， 文件变化时直接改变列表即可
	public void refresh(boolean isDeviceChange) {
		if(isDeviceChange){
			// stopScan interrupts the old walk and clears the list, scheduleUpdate pushes the
			// emptied list to the adapter, then startOrUpdate sees no thread and scans again.
			stopScan();
			scheduleUpdate();
			startOrUpdate();
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.e(tag, "onDestroy()");
		stopScan();
	}

	/**
	 * <p>再次扫描前，需要将下列和状态有关的属性，重置为初始的初始的空状态</p>
	 */
	private void stopScan(){
		if (scanThread != null) {
			Logger.d(tag, "stopScan() 停止扫描文档");
			// Interruption is cooperative: scanDirectory and addDocFile poll isInterrupted and
			// return early.
			scanThread.interrupt();
			scanThread = null;
		}
		
		synchronized (lock) {
			if(fileList != null){
				Logger.d(tag, "stopScan() 清空列表原有数据");
				fileList.clear();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if(activity.shareMode){
			// Unchecking frees a slot and checking uses one; with docCount at 100, checking
			// another gives 101 and shows the toast without toggling, while unchecking gives 99
			// and proceeds.
			int count = holder.checkBox.isChecked() ? -1 : 1;
			if(activity.docCount + count > 100 ){//不能超过100个文档
				activity.showLimitToast("文档", 100);
			}else{
				holder.checkBox.toggle();
				FileInfoBean file = adapter.getItem(position);
				activity.onFileChecked(file, holder);
				Logger.e(tag, "onItemClick() sharedCount = " + activity.docCount);
			}
		}else{
			holder.checkBox.toggle();
			FileInfoBean file = adapter.getItem(position);
			activity.onFileChecked(file, holder);
		}
	}

	
	/*******************************************************************
	 * 												文件扫描相关函数														
	 ******************************************************************/

	/**
	 * <p>开始扫描设备上的文档文件</p>
	 */
	public void startScan() {
		// existingFiles must be set before the thread starts because addDocFile filters against
		// it; the counts start from the files already shared, so they count toward the limit.
		existingFiles = activity.getShareInfo().getFileList(FileUtil.FILE_TYPE.DOC);
		activity.docCount = existingFiles.size();
		activity.baseDocCount = activity.docCount;

		scanThread = new Thread(new DocScanFinishTask(this));
		Logger.d(tag, "开始扫描文档");
		scanThread.start();
	}
	
	/**
	 * <p>在外部存储中收集所有的文档文件</p>
	 * 
	 * @param context
	 * 		上下文环境
	 *
	 * @return 文档列表
	 */
	List<FileInfoBean> collectDocFiles(Context context){
		List<FileInfoBean> docFiles = new ArrayList<FileInfoBean>();
		String externalDir = null;
		
		if(StorageUtil.isSdCardMounted()){
			File file = Environment.getExternalStorageDirectory();
			externalDir = file.getAbsolutePath();
			// The root's slash count is the depth baseline; for example "/storage/emulated/0"
			// gives 3.
			int basePathLength = StringUtil.countOccurrences(externalDir, "/");
			scanDirectory(context,file,docFiles,basePathLength);
		}
		
		return docFiles;
	}

	/**
	 * <p>递归扫描指定目录下的所有文档文件</p>
	 */
	private void scanDirectory(Context context,File directory,List<FileInfoBean> docFiles,int basePathLength) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		
		for (File file : files) {
			// Checked before every entry, so an interrupt ends the walk within one entry per
			// recursion level.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			// 过滤隐藏文件和目录
			char firstName = file.getName().charAt(0);
			if (firstName == '.') {
				continue;
			}
			
			
			
			if (file.isDirectory()) {
				// 只扫描距根目录不超过4层的目录
				String path = file.getAbsolutePath();
				int levelCount = StringUtil.countOccurrences(path, "/");
				// With a baseline of 3, ".../0/a/b/c/d" has 7 slashes (difference 4) and is
				// entered, while ".../0/a/b/c/d/e" has 8 (difference 5) and is skipped.
				if(levelCount - basePathLength > 4){
					continue;
				}
				try {
					scanDirectory(context,file, docFiles,basePathLength);
				} catch (OutOfMemoryError e) {
					return;
				}
			} else {
				FILE_TYPE type = FileUtil.getFileType(file,context);
				// Zero-length files are left out even when their type is DOC.
				if ((FILE_TYPE.DOC == type) && (file.length() > 0)) {
					addDocFile(context,docFiles, file);
				}
			}
		}
	}
	
	/**
	 * <p>将文档文件添加到文档列表</p>
	 * 
	 * @param docFiles
	 * 		文档列表
	 * @param docFile
	 * 		文档文件
	 */
	protected synchronized void addDocFile(Context context,List<FileInfoBean> docFiles, File docFile) {
		// The method also synchronizes on the fragment, but lock is the monitor that DocHandler
		// and stopScan share.
		synchronized (lock) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			FileInfoBean info = new FileInfoBean(AppConfig.APP_PACKAGE_NAME, docFile.getAbsolutePath());
			info.setSize(docFile.length());
			info.setTime(docFile.lastModified());
			info.setName(docFile.getName());
			info.setFilePath(docFile.getAbsolutePath());
			info.setType(FileUtil.FILE_TYPE.DOC);
			info.setMime(FileUtil.getMimeType(docFile, context));
			
			// Files already in the shared list, as judged by FileInfoBean's contains check, are
			// not offered again.
			if(!existingFiles.contains(info)){
				docFiles.add(info);
				// fileList points at the scanner's own list, so each refresh sees everything added
				// so far.
				fileList = docFiles;
				// scheduleUpdate runs before hasNewFile is set, so the state it records reflects
				// only files added before this one.
				scheduleUpdate();// 延时更新显示
				hasNewFile = true;
			}
		}
	}
	
	/**
	 * <p>刷新文档显示</p>
	 */
	protected void scheduleUpdate() {
		scanState = hasNewFile ? STATE_SCANNING : STATE_IDLE;
		// Dropping any pending refresh keeps at most one queued; each new file pushes the refresh
		// another 500 ms out, so bursts of adds coalesce into one update.
		handler.removeMessages(0);
		Message msg = handler.obtainMessage(0);
		handler.sendMessageDelayed(msg, 500);
	}
	

	/**
	 * 延时刷新文档列表显示
	 */
	static class DocHandler extends Handler{
		 
        /**
         * A weak reference, so queued messages do not keep a destroyed fragment reachable.
         */
        WeakReference<ChoiceFileDocFragment> fragmentRef ;
 
        DocHandler(ChoiceFileDocFragment fragment){
        	fragmentRef = new WeakReference<ChoiceFileDocFragment>(fragment);
        }
      
        @Override
        public void handleMessage(Message msg) {
                ChoiceFileDocFragment doc = fragmentRef.get();
                if(doc!=null){
                	// Holding lock means the adapter receives fileList while addDocFile and
                	// stopScan cannot change it.
                	synchronized(doc.lock){
                		Logger.e("ChoiceFileDocFragment.MyHandler", "handleMessage() what = " + doc.scanState);
	                	if(doc.scanState == STATE_FINISHED){
	                		doc.loadingView.setVisibility(View.GONE);
	                		doc.emptyView.setVisibility(View.VISIBLE);
	                		doc.listView.setEmptyView(doc.emptyView);
	                	}
	                	doc.adapter.setItems(doc.fileList);
	                	super.handleMessage(msg);
                	}
                }
        }
	}
}
