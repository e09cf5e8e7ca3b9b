/*
 * Lists documents shared by online users in a ListView and loads them the same way as the app
 * page, but without deduplication. Each user's DOC entries are appended in user order, so the same
 * file shared by two users appears twice. It uses the other-files layout with
 * TaSharedFileOtherAdapter. It controls the activity's bottom bar only while the activity shows
 * page 4. A tap toggles the row's checkbox and passes the new state to the activity's selectFile.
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

/**
 * 被动选择doc列表界面
 */
public class TaSharedFileDocFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Button inviteButton;

	private View rootView;
	private View loadingView;
	private View emptyView;

	private ListView listView;
	private TextView hintText;

	private TaSharedFileActivity activity;
	private TaSharedFileAdapter adapter;

	private List<FileInfoBean> fileList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (TaSharedFileActivity) getActivity();
		Logger.e(tag, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_tashared_file_other,
				container, false);

		listView = (ListView) rootView
				.findViewById(R.id.ft_tashared_file_other_lv_data);
		emptyView = rootView.findViewById(R.id.ft_tashared_file_other_empty);
		hintText = (TextView) emptyView
				.findViewById(R.id.ft_tashared_file_empty_tv_hint);
		hintText.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.listview_empty_doc, 0, 0);
		hintText.setText("没有发现共享文档");
		loadingView = rootView
				.findViewById(R.id.ft_tashared_file_other_loading);
		inviteButton = (Button) emptyView
				.findViewById(R.id.ft_tashared_file_empty_btn_invite);
		inviteButton.setOnClickListener(this);

		adapter = new TaSharedFileOtherAdapter(activity);
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);

		refreshList(true);
		return rootView;
	}

	/**
	 * true starts a fresh background load, on FileUtils.threadPool above API level 10; false
	 * redraws the current items and re-checks the bottom bar without loading.
	 */
	public void refreshList(boolean refreshFromData) {
		if (refreshFromData) {
			if (Build.VERSION.SDK_INT > 10) {
				// 在 Android3.0 之后使用指定的线程池
				new LoadDocsTask().executeOnExecutor(FileUtils.threadPool);
			} else {
				new LoadDocsTask().execute();
			}
		} else {
			adapter.notifyDataSetChanged();
			updateEmptyState(false);
		}
	}

	class LoadDocsTask extends AsyncTask<Object, List<?>, Integer> {
		private List<FileInfoBean> loadedList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// While the task runs, the bar stays hidden and the loading view replaces the empty
			// hint.
			updateEmptyState(true);

			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Object... params) {
			loadedList = new ArrayList<FileInfoBean>();

			List<UserInfoBean> users = activity.manageCenter.getOnlineUsers();
			for (UserInfoBean user : users) {
				// Each online user is recorded in the activity's user map even when they share no
				// documents.
				activity.putUserInfo(user.id, user);

				ShareInfoBean shareInfoBean = user.getShareInfoBean();
				if (null == shareInfoBean) {
					continue;
				}

				List<FileInfoBean> tmps = shareInfoBean.getFileList(FileUtil.FILE_TYPE.DOC);
				loadedList.addAll(tmps);
			}

			// Zero online users hides the invite button; any online user shows it, even when no
			// documents were found.
			return users.size() > 0 ? View.VISIBLE : View.GONE;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			inviteButton.setVisibility(result);

			loadingView.setVisibility(View.GONE);
			// The new list replaces fileList on the main thread before the bar check, so an empty
			// result leaves the bar hidden.
			fileList = loadedList;
			adapter.setItems(fileList);
			updateEmptyState(false);
		}
	}

	private void updateEmptyState(boolean isEmptyStatus) {
		// 4 is this fragment's index in the activity's pager.
		if (activity.currentPage == 4) {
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
		// Toggling before reading isChecked gives selectFile the row's new state.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.checkBox.toggle();

		FileInfoBean info = adapter.getItem(position);
		activity.selectFile(info, holder.iconView, holder.checkBox.isChecked());
	}
}
