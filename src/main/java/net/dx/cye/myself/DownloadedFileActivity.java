/*
 * Lists files in a directory named by intent extras, optionally filtered by extensions from a
 * string-array resource, and lets the user open, share or swipe-delete them. LoadFilesTask reads
 * the directory off the main thread, sorts the entries newest first, stores the count in prefs
 * under spKey and hands the list to DownloadedFileAdapter. The files field holds that same list;
 * deletion and the missing-file cases edit it in place, then call notifyDataSetChanged.
 * focusedSlide tracks the row last swiped open, and while a row is open, taps and long presses
 * only close it.
 */
package net.dx.cye.myself;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.bean.DownloadedFileInfoBean;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;
import net.dx.views.DeleteListView;
import net.dx.views.SlideView;

/**已下载文件页面*/
public class DownloadedFileActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,//
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SlideView.OnSlideListener {

	private DeleteListView listView;// 扩展DeleteListView
	private ImageView divider;
	private ProgressBar loadingBar;
	private TextView emptyView;// 文件为空
	private SlideView focusedSlide;// 向左滑动的对象
	private int titleResId;
	private int emptyIconResId;
	/**
	 * 0 means no extension filter.
	 */
	private int filterResId;

	private String directory;
	private String spKey;
	private Intent intent;
	private DownloadedFileAdapter adapter;
	private List<DownloadedFileInfoBean> files;
	/**
	 * True until the first load completes; only that load shows the spinner.
	 */
	private boolean firstLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloaded_file);

		intent = getIntent();
		// Title and empty icon default to the app category when the extras are absent; directory
		// and spKey have no default.
		titleResId = intent.getIntExtra("key_downloaded_file_title_resid", R.string.file_app);
		emptyIconResId = intent.getIntExtra("key_downloaded_file_empty_resid", R.drawable.listview_empty_app);
		directory = intent.getStringExtra("key_downloaded_file_directory");
		filterResId = intent.getIntExtra("key_downloaded_file_filter_resid", 0);
		spKey = intent.getStringExtra("key_downloaded_file_spkey");

		setTopBar(titleResId, 0);
		listView = (DeleteListView)findViewById(R.id.ay_downloaded_file_lv_data);
		divider = (ImageView)findViewById(R.id.ay_downloaded_file_iv_divider);
		loadingBar = (ProgressBar)findViewById(R.id.ay_downloaded_file_pb_loading);
		emptyView = (TextView)findViewById(R.id.ay_downloaded_file_tv_empty);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, emptyIconResId, 0, 0);
		// The other-files title shows the generic word 文件; every other title is inserted as its
		// own string.
		emptyView.setText("未搜索到已下载的" + (titleResId == R.string.file_other ? "文件" : getString(titleResId)));

		adapter = new DownloadedFileAdapter(this, divider);
		adapter.setListeners(this, this);

		// The list shows emptyView whenever the adapter reports no items.
		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnScrollListener(this);
		new LoadFilesTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.slide_view_holder:
                try {
                    focusedSlide.shrink();
                    // The delete button's tag carries the row position as an Integer.
                    int pos = (int) (Integer) v.getTag();

                    // The entry is removed before the file is deleted; if delete returns false it
                    // goes back at the same index, so list order is unchanged either way.
                    DownloadedFileInfoBean info = files.remove(pos);
                    if (info != null) {
                        File file = new File(info.path);
                        boolean isDelete = file.delete();
                        if (isDelete) {
                            showShortToast("删除成功！");
                        } else {
                            files.add(pos, info);
                            showShortToast("删除失败！");
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    showShortToast("删除失败！");
                }
                break;
			default :
				break;
		}

	}

	class LoadFilesTask extends AsyncTask<Void, Void, List<DownloadedFileInfoBean>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (firstLoad) {
				emptyView.setVisibility(View.GONE);
				loadingBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected List<DownloadedFileInfoBean> doInBackground(Void... voids) {
			// Builds a fresh list and assigns it to files before returning it, so the click
			// handlers later edit this same list.
			files = new ArrayList<DownloadedFileInfoBean>();
			File dir = new File(directory);
			File[] downloads;
			if (filterResId != 0) {
				FileExtensionFilter filter = new FileExtensionFilter(getResources().getStringArray(filterResId));
				downloads = dir.listFiles(filter);
			} else {
				downloads = dir.listFiles();
			}
			// listFiles returns null when the path is not a readable directory; that case yields
			// an empty list and a stored count of 0.
			if (downloads != null) {
				for (File file : downloads) {
					DownloadedFileInfoBean info = new DownloadedFileInfoBean();
                    info.mime = FileUtil.getMime(file, currentActivity);
					info.name = file.getName();
					info.path = file.getAbsolutePath();
					info.size = file.length();
					info.time = file.lastModified();

					files.add(info);
				}
				// Sorted newest first by FileTimeComparator.
				Collections.sort(files, new FileTimeComparator());
			}
			return files;
		}

		@Override
		protected void onPostExecute(List<DownloadedFileInfoBean> result) {
			super.onPostExecute(result);
			if (firstLoad) {
				firstLoad = false;
				loadingBar.setVisibility(View.GONE);
			}
			// The file count is saved under spKey on every load.
			prefs.putInt(spKey, result.size());
			adapter.setItems(result);
		}
	}

	/**
	 * Orders by getTime descending: for times 100 and 200, compare(a100, b200) returns
	 * 200.compareTo(100) > 0, so the 200 entry sorts first.
	 */
	public class FileTimeComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByTime((DownloadedFileInfoBean)lhs, (DownloadedFileInfoBean)rhs);
		}

		public int compareByTime(DownloadedFileInfoBean lhs, DownloadedFileInfoBean rhs) {
			return rhs.getTime().compareTo(lhs.getTime());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING :
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
				// The adapter's image loader is told the list is moving during fling and touch
				// scroll, and told it is idle again once scrolling stops.
				adapter.imageLoader.setScrolling(true);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
				adapter.imageLoader.setScrolling(false);
				break;
			default :
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DownloadedFileInfoBean info = adapter.getItem(position);
		// A row still slid open (status not 0) turns this tap into closing that row instead of
		// opening the file.
		if (info == null || (focusedSlide != null && focusedSlide != null && focusedSlide.getStatus() != 0)) {
			Logger.e(tag, "onItemClick() shrinkFocusedItemView");
			focusedSlide.shrink();
			return;
		}

		File file = new File(info.path);
		if (file.exists()) {
			if (!FileUtil.openFile(this, file)) {
				showHtmlToast("未找到合适的打开方式！", 5000);
			}
		} else {
			showHtmlToast("该文件已被删除！", 5000);
			// A file gone from disk is dropped from files at the clicked position and the list is
			// redrawn.
			files.remove(position);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		DownloadedFileInfoBean info = adapter.getItem(position);
		if (info == null || (focusedSlide != null && focusedSlide != null && focusedSlide.getStatus() != 0)) {
			Logger.e(tag, "onItemLongClick() shrinkFocusedItemView");
			focusedSlide.shrink();
			return false;
		}

		File file = new File(info.path);
		if (file.exists()) {
			// Shares the file through a system chooser as an ACTION_SEND stream with its MIME
			// type, a fixed subject and fixed text.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(FileUtil.getMimeType(file));
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.putExtra(Intent.EXTRA_SUBJECT, "传呀分享");
			intent.putExtra(Intent.EXTRA_TEXT, "这是我通过传呀下载的文件！");// 分享内容
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, "“传呀”已下载文件分享"));
		} else {
			showHtmlToast("该文件已被删除！", 5000);
			files.remove(position);
			adapter.notifyDataSetChanged();
		}

		// Returning true consumes the long press, so no item click follows; the open-row case
		// above returns false instead.
		return true;
	}

    @Override
    public void onSlide(View v, int status) {
        // When a different row starts sliding, the previously focused row is closed and item
        // clicks are switched off for now.
        if (focusedSlide != null && focusedSlide != v) {
            listView.setOnItemClickListener(null);
            focusedSlide.shrink();
        }

        // Status 1 keeps item clicks off; 0 and 2 restore them, and 2 also records this row as
        // focusedSlide.
        switch (status) {
            case 0 :
                listView.setOnItemClickListener(this);
                break;
            case 1 :
                listView.setOnItemClickListener(null);
                break;
            case 2 :
                focusedSlide = (SlideView)v;
                listView.setOnItemClickListener(this);
                break;
            default :
                break;
        }
    }




}
