/*
 * Shows the shared music files from the activity's ShareInfoBean in a searchable list.
 * onCreateView wires the views and starts LoadMusicTask. The task hides the bottom bar and shows
 * the loading view on the UI thread, gathers the MUSIC files on a worker, then sets fileList and
 * the adapter items. Typing in the search box swaps the adapter between fileList and a
 * case-insensitive filtered copy. Tapping a row toggles its checkbox and passes the item and its
 * holder to the activity.
 */
package net.dx.cye.file.myshared;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseFragment;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;
import net.talrolor.utils.StringUtil;
import net.dx.views.ClearEditText;

public class MySharedFileMusicFragment extends BaseFragment implements TextWatcher, View.OnClickListener,
		AdapterView.OnItemClickListener {
	private MySharedFileActivity activity;
	private View rootView;
	private ClearEditText searchView;
	private ListView listView;
	private View emptyView;
	private View loadingView;
	private TextView hintView;
	private Button shareButton;

	/**
	 * Starts as an empty list rather than null, so onTextChanged can filter before the first load
	 * finishes.
	 */
	private List<FileInfoBean> fileList = new ArrayList<FileInfoBean>();
	private MySharedFileBaseAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MySharedFileActivity) this.getActivity();
		Logger.e(tag, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_myshared_file_music, container, false);

		// init file list view
		searchView = (ClearEditText) rootView.findViewById(R.id.ft_myshared_file_music_et_search);
		listView = (ListView) rootView.findViewById(R.id.ft_myshared_file_music_lv_data);
		emptyView = rootView.findViewById(R.id.ft_myshared_file_music_empty);
		hintView = (TextView) emptyView.findViewById(R.id.ft_myshared_file_empty_tv_hint);
		hintView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.listview_empty_music, 0, 0);
		hintView.setText("您还没有共享音乐哦");
		loadingView = rootView.findViewById(R.id.ft_myshared_file_music_loading);
		shareButton = (Button) emptyView.findViewById(R.id.ft_myshared_file_empty_btn_share);
		shareButton.setOnClickListener(this);

		// init listeners and adapter
		searchView.addTextChangedListener(this);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		adapter = new MySharedFileMusicAdapter(activity);
		listView.setAdapter(adapter);
		// Loading starts as soon as the view exists, so the loading view shows on first display.
		this.loadFiles(true);

		return rootView;
	}

	/**
	 * With true, a fresh background load runs. With false, only the adapter is redrawn and the
	 * bottom bar is reset from the current fileList.
	 */
	public void loadFiles(boolean load) {
		if (load) {
			// executeOnExecutor exists only from API 11. Newer devices use the shared FileUtils
			// pool, and older ones fall back to execute().
			if (android.os.Build.VERSION.SDK_INT > 10) {
				new LoadMusicTask().executeOnExecutor(FileUtils.threadPool);
			} else {
				new LoadMusicTask().execute();
			}
		} else {
			adapter.notifyDataSetChanged();
			this.updateEmptyState(false);
		}
	}

	private void updateEmptyState(boolean loading) {
		// The bottom bar is changed only while the activity's currentPage is 1. The other
		// fragments check 2, 3 and 5, so a fragment that is not current leaves the bar alone.
		if (activity.currentPage == 1) {
			if (loading) {
				activity.setBottomBarVisibility(View.GONE);
			} else if (fileList != null && fileList.size() > 0) {
				activity.setBottomBarVisibility(View.VISIBLE);
			} else {
				activity.setBottomBarVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ft_myshared_file_empty_btn_share:
			activity.openFileChooser();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Assumes the row's tag is the ViewHolder set by the adapter's getView.
		ViewHolder holder = (ViewHolder) view.getTag();
		// The toggle happens before the callback, so the holder passed to onItemSelected already
		// shows the new checked state.
		holder.checkBox.toggle();
		// The position indexes the adapter's current items, which may be the filtered list rather
		// than fileList.
		FileInfoBean fileBean = adapter.getItem(position);
		activity.onItemSelected(fileBean, holder);
	}

	public ClearEditText getSearchView() {
		return searchView;
	}

	// utils
	public List<FileInfoBean> filterFiles(String keyword, List<FileInfoBean> filterList) {
		List<FileInfoBean> files = new ArrayList<FileInfoBean>();
		// Pattern.quote makes the keyword match literally, ignoring case, anywhere in the name.
		// For example, "AB" matches "xab.mp3", but "a.b" does not match "axb.mp3".
		Pattern p = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
		for (int i = 0; i < filterList.size(); i++) {
			FileInfoBean item = filterList.get(i);
			Matcher m = p.matcher(item.getName());
			if (m.find()) {
				files.add(item);
			}
		}
		return files;
	}

	// implement TextWatcher
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String keyword = s.toString();
		// Clearing the search text restores the full loaded list.
		if (StringUtil.isEmpty(keyword)) {
			adapter.setItems(fileList);
		} else {
			List<FileInfoBean> filterFiles = this.filterFiles(keyword, fileList);
			adapter.setItems(filterFiles);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on the worker.
	 * Only loadFileList runs off the UI thread.
	 */
	class LoadMusicTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			return this.loadFileList(params);
		}

		@Override
		protected void onPostExecute(Object files) {
			// The result is always the List<FileInfoBean> built by loadFileList, so this cast
			// holds.
			this.showFileList((List<FileInfoBean>) files);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The bar is hidden and the empty view suppressed while loading, so neither flashes
			// before results arrive.
			updateEmptyState(true);
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		protected List<FileInfoBean> loadFileList(Object... params) {
			// Each load builds a new list, which showFileList assigns to fileList on the UI
			// thread. Without share info it stays empty, never null.
			List<FileInfoBean> files = new ArrayList<FileInfoBean>();
			ShareInfoBean shareInfo = activity.getShareInfo();
			if (shareInfo != null) {
				files.addAll(shareInfo.getFileList(FileUtil.FILE_TYPE.MUSIC));
			}
			return files;
		}

		protected void showFileList(List<FileInfoBean> files) {
			super.onPostExecute(files);
			loadingView.setVisibility(View.GONE);
			fileList = files;
			// An empty list has nothing to search, so the search box is hidden until a load finds
			// files.
			if (files.size() == 0) {
				searchView.setVisibility(View.GONE);
			} else {
				searchView.setVisibility(View.VISIBLE);
			}
			// The whole list is shown here even if the search box already holds text. Filtering is
			// applied again only on the next text change.
			adapter.setItems(fileList);
			updateEmptyState(false);
		}
	}
}
