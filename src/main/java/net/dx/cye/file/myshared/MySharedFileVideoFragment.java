/*
 * Shows the shared videos in a grid with an empty-state view that offers a share button.
 * onCreateView wires the grid, the adapter and a scroll listener, then starts LoadVideoTask. The
 * task gathers the VIDEO files from the activity's share info off the UI thread and hands them to
 * the adapter. Taps toggle a cell's checkbox and pass the item and holder to the activity.
 */
package net.dx.cye.file.myshared;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseFragment;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;

public class MySharedFileVideoFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	MySharedFileActivity activity;
	private View rootView;
	private GridView gridView;
	private View emptyView;
	private View loadingView;
	private TextView hintView;
	private Button shareButton;

	/**
	 * Null until LoadVideoTask finishes. updateEmptyState treats null the same as an empty list.
	 */
	private List<FileInfoBean> fileList;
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
		rootView = inflater.inflate(R.layout.fragment_myshared_file_video, container, false);

		// init file list view
		gridView = (GridView) rootView.findViewById(R.id.ft_myshared_file_video_gv_data);
		emptyView = rootView.findViewById(R.id.ft_myshared_file_video_empty);
		hintView = (TextView) emptyView.findViewById(R.id.ft_myshared_file_empty_tv_hint);
		hintView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.listview_empty_video, 0, 0);
		hintView.setText("您还没有共享视频哦");
		loadingView = rootView.findViewById(R.id.ft_myshared_file_video_loading);
		shareButton = (Button) emptyView.findViewById(R.id.ft_myshared_file_empty_btn_share);
		shareButton.setOnClickListener(this);

		// init listeners and adapter
		gridView.setEmptyView(emptyView);
		gridView.setOnItemClickListener(this);
		adapter = new MySharedFileVideoAdapter(activity);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(new MySharedFileVideoScrollListener(this));
		this.loadFiles(true);

		return rootView;
	}

	public void loadFiles(boolean load) {
		if (load) {
			// executeOnExecutor needs API 11. Older devices fall back to execute().
			if (android.os.Build.VERSION.SDK_INT > 10) {
				new LoadVideoTask().executeOnExecutor(FileUtils.threadPool);
			} else {
				new LoadVideoTask().execute();
			}
		} else {
			adapter.notifyDataSetChanged();
			this.updateEmptyState(false);
		}
	}

	private void updateEmptyState(boolean loading) {
		// Only page 2 lets this fragment change the bottom bar. The bar is hidden while loading,
		// and afterwards it shows only when at least one video was loaded.
		if (activity.currentPage == 2) {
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
		// Relies on the ViewHolder tag from the video adapter. Toggling first means the activity
		// receives the updated checkbox.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.checkBox.toggle();
		FileInfoBean fileBean = adapter.getItem(position);
		activity.onItemSelected(fileBean, holder);
	}

	class LoadVideoTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			return this.loadFileList(params);
		}

		@Override
		protected void onPostExecute(Object files) {
			this.showFileList((List<FileInfoBean>) files);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// On the UI thread before loading, the bar is hidden and the loading view replaces the
			// empty view.
			updateEmptyState(true);
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		protected List<FileInfoBean> loadFileList(Object... params) {
			// A new list for each load, left empty when getShareInfo() returns null.
			List<FileInfoBean> list = new ArrayList<FileInfoBean>();
			ShareInfoBean shareInfo = activity.getShareInfo();
			if (shareInfo != null) {
				list.addAll(shareInfo.getFileList(FileUtil.FILE_TYPE.VIDEO));
			}
			return list;
		}

		protected void showFileList(List<FileInfoBean> files) {
			super.onPostExecute(files);
			loadingView.setVisibility(View.GONE);
			// fileList must be set before updateEmptyState, which reads its size to decide the
			// bar.
			fileList = files;
			adapter.setItems(fileList);
			updateEmptyState(false);
		}
	}
}
