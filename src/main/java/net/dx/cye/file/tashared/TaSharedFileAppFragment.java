/*
 * Lists the apps that online users share in a grid. A background AsyncTask loads them each time
 * the view is created, and a tap toggles a checkbox whose new state goes to the activity's
 * selectFile. The task asks the activity's manageCenter for online users, records each one in the
 * activity's user map, gathers their app entries, then hands the list to the adapter on the main
 * thread. Page index 0 is hard-coded: only while the activity shows page 0 does this fragment show
 * or hide the shared bottom bar, which is visible only when the list is non-empty.
 */
package net.dx.cye.file.tashared;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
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
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;

/**
 * 被动选择app列表界面
 */
public class TaSharedFileAppFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Button inviteButton;

	private View rootView;
	private View loadingView;
	private View emptyView;

	private GridView gridView;
	private TextView hintText;

	TaSharedFileActivity activity;
	private TaSharedFileAdapter adapter;

	private List<FileInfoBean> fileList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a TaSharedFileActivity; the cast throws otherwise.
		activity = (TaSharedFileActivity) getActivity();
		Logger.e(tag, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_tashared_file_app,
				container, false);

		gridView = (GridView) rootView
				.findViewById(R.id.ft_tashared_file_app_gv_data);
		emptyView = rootView.findViewById(R.id.ft_tashared_file_app_empty);
		hintText = (TextView) emptyView
				.findViewById(R.id.ft_tashared_file_empty_tv_hint);
		hintText.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.listview_empty_app, 0, 0);
		hintText.setText("没有发现共享应用");
		loadingView = rootView.findViewById(R.id.ft_tashared_file_app_loading);
		inviteButton = (Button) emptyView
				.findViewById(R.id.ft_tashared_file_empty_btn_invite);
		inviteButton.setOnClickListener(this);

		adapter = new TaSharedFileAppAdapter(activity);
		gridView.setEmptyView(emptyView);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(adapter);

		OnScrollListener scrollListener = new TaSharedFileAppScrollListener(
				this);
		gridView.setOnScrollListener(scrollListener);

		// The first display always loads from the online users rather than reusing earlier data.
		refreshList(true);
		return rootView;
	}

	/**
	 * true starts a fresh background load; false only redraws the adapter's current items and
	 * re-evaluates the bottom bar.
	 */
	public void refreshList(boolean refreshFromData) {
		if (refreshFromData) {
			if (Build.VERSION.SDK_INT > 10) {
				// 在 Android3.0 之后使用指定的线程池
				new LoadAppsTask().executeOnExecutor(FileUtils.threadPool);
			} else {
				new LoadAppsTask().execute();
			}
		} else {
			adapter.notifyDataSetChanged();
			updateEmptyState(false);
		}
	}

	class LoadAppsTask extends AsyncTask<Object, List<?>, Integer> {
		private List<FileInfoBean> loadedList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The bottom bar is hidden and the loading view replaces the empty hint until
			// onPostExecute restores them.
			updateEmptyState(true);

			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Rebuilt from scratch on each load; seenPaths holds the dedup keys already seen.
			loadedList = new ArrayList<FileInfoBean>();
			List<String> seenPaths = new ArrayList<String>();
			String id;
			String subFilePath;

			List<UserInfoBean> users = activity.manageCenter.getOnlineUsers();
			for (UserInfoBean user : users) {
				activity.putUserInfo(user.id, user);

				// A user without share info is still recorded in the activity but adds no apps.
				ShareInfoBean shareInfoBean = user.getShareInfoBean();
				if (null == shareInfoBean) {
					continue;
				}

				List<FileInfoBean> tmps = shareInfoBean.getFileList(FileUtil.FILE_TYPE.APP);
				for (FileInfoBean fileInfoBean : tmps) {
					// The key runs from the id's first -> to its end. For example, ids a->/x.apk
					// and b->/x.apk both give ->/x.apk, so only the earlier user's entry is
					// listed.
					id = fileInfoBean.getId();

					// ID中"->"之后的部分相同的App只保留第一个
					subFilePath = id.substring(id.indexOf("->"), id.length());
					if (!seenPaths.contains(subFilePath)) {
						loadedList.add(fileInfoBean);
						seenPaths.add(subFilePath);
					}
				}
			}

			// The result is a View visibility constant. The invite button shows whenever at least
			// one user is online, even if none of them shares apps.
			return users.size() > 0 ? View.VISIBLE : View.GONE;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			inviteButton.setVisibility(result);

			loadingView.setVisibility(View.GONE);
			// fileList is replaced only here, on the main thread, before updateEmptyState reads
			// it; an empty result therefore hides the bar.
			fileList = loadedList;
			adapter.setItems(fileList);
			updateEmptyState(false);
		}
	}

	private void updateEmptyState(boolean isEmptyStatus) {
		if (activity.currentPage == 0) {
			if (isEmptyStatus) {
				activity.setBottomBarVisibility(View.GONE);
			} else {
				if (fileList != null && fileList.size() > 0) {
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
		case R.id.ft_tashared_file_empty_btn_invite:

			activity.updateNotificationBar();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Toggling first means isChecked returns the new state, which selectFile records. The
		// holder and its checkbox come from the tag the adapter set on the row view.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.checkBox.toggle();

		FileInfoBean info = adapter.getItem(position);
		activity.selectFile(info, holder.iconView, holder.checkBox.isChecked());
	}
}
