/*
 * Lists the "other" type files that online users share and lets the user select them.
 * OtherLoadTask collects the OTHER entries from each online user's share info on a worker thread,
 * then stores them as fileList and hands them to the adapter. Tapping a row toggles its checkbox
 * and reports the file, its icon view and the new checked state to the host activity's selectFile.
 * The activity's bottom bar is shown only while this page is current and the list is not empty.
 */
package net.dx.cye.file.tashared;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseFragment;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;

public class TaSharedFileOtherFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private View rootView;

	private ListView listView;
	private View emptyView;
	private Button inviteButton;
	private TextView hintView;
	private View loadingView;

	private TaSharedFileAdapter adapter;

	TaSharedFileActivity activity;
	/**
	 * Null until the first load finishes, which is why updateEmptyState checks for null before
	 * reading its size.
	 */
	private List<FileInfoBean> fileList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (TaSharedFileActivity) getActivity();
		Logger.e(tag, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_tashared_file_other, container, false);
		// 列表视图
		listView = (ListView) rootView.findViewById(R.id.ft_tashared_file_other_lv_data);
		emptyView = rootView.findViewById(R.id.ft_tashared_file_other_empty);
		hintView = (TextView) emptyView.findViewById(R.id.ft_tashared_file_empty_tv_hint);
		hintView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.listview_empty_other, 0, 0);
		hintView.setText("没有发现共享文件");
		loadingView = rootView.findViewById(R.id.ft_tashared_file_other_loading);
		inviteButton = (Button) emptyView.findViewById(R.id.ft_tashared_file_empty_btn_invite);

		inviteButton.setOnClickListener(this);

		// Only TaSharedFileAdapter methods are called through this field: getItem, setItems and
		// notifyDataSetChanged.
		adapter = new TaSharedFileOtherAdapter2(activity);
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new TaSharedFileOtherScrollListener(this));

		refreshList(true);
		return rootView;
	}

	/**
	 * True starts a new OtherLoadTask that replaces fileList; false only redraws the rows and
	 * recomputes the bottom bar.
	 */
	public void refreshList(boolean needReload) {
		if (needReload) {
			if (Build.VERSION.SDK_INT > 10) {
				new OtherLoadTask().executeOnExecutor(FileUtils.threadPool);
			} else {
				new OtherLoadTask().execute();
			}
		} else {
			adapter.notifyDataSetChanged();
			updateEmptyState(false);
		}
	}

	/**
	 * Hides the bottom bar while a load runs; afterwards it shows the bar only if files were
	 * found, and only while this page is current.
	 */
	private void updateEmptyState(boolean beginRefresh) {
		// 5 是其它文件页
		if (activity.currentPage == 5) {
			if (beginRefresh) {
				activity.setBottomBarVisibility(View.GONE);
			} else {
				if (null != fileList && fileList.size() > 0) {
					activity.setBottomBarVisibility(View.VISIBLE);
				} else {
					activity.setBottomBarVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ft_tashared_file_empty_btn_invite :
				activity.updateNotificationBar();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileInfoBean fileInfoBean = adapter.getItem(position);
		// The row's tag holds its ViewHolder. Toggling first means isChecked() passes the new
		// state, so a tap on an unchecked row reports true.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.checkBox.toggle();
		activity.selectFile(fileInfoBean, viewHolder.iconView, viewHolder.checkBox.isChecked());
	}

	class OtherLoadTask extends AsyncTask<Object, Object, Integer> {
		private List<FileInfoBean> loadedList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateEmptyState(true);
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Object... params) {
			return loadFiles(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showLoadResult(result);
		}

		// 返回邀请按钮的可见性
		protected Integer loadFiles(Object... params) {
			loadedList = new ArrayList<FileInfoBean>();
			// Runs on the worker thread; each user is registered through putUserInfo before that
			// user's share info is read.
			List<UserInfoBean> userList = activity.manageCenter.getOnlineUsers();
			for (UserInfoBean user : userList) {
				activity.putUserInfo(user.id, user);
				ShareInfoBean shareInfoBean = user.getShareInfoBean();
				if (null != shareInfoBean) {
					loadedList.addAll(shareInfoBean.getFileList(FileUtil.FILE_TYPE.OTHER));
				}
			}
			// Any online user, even one sharing nothing of this type, makes the invite button
			// visible; with no users it is hidden.
			return userList.size() > 0 ? View.VISIBLE : View.GONE;
		}

		protected void showLoadResult(Integer inputVisible) {
			super.onPostExecute(inputVisible);
			inviteButton.setVisibility(inputVisible);
			loadingView.setVisibility(View.GONE);
			// fileList is assigned on the UI thread after the worker has finished filling
			// loadedList.
			fileList = loadedList;
			adapter.setItems(fileList);
			updateEmptyState(false);
		}
	}
}
