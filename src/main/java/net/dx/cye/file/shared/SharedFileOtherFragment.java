/*
 * Shows the "other" type of files shared by the local user and by each online user as an
 * expandable list, with one group per owner and that owner's shared files as its children, and
 * lets the user check files for the activity's current action. LoadTask builds the groups off the
 * UI thread, then hands them to the adapter and expands group 0. Group clicks keep at most one
 * group expanded, tracked in selectedGroup. Child clicks and group checkbox touches read
 * activity.actionType to allow or refuse a check. onTouch marks an allowed group checkbox with a
 * view tag, and onCheckedChanged reads that tag before applying the change to every child.
 */
package net.dx.cye.file.shared;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseFragment;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ViewHolder;
import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;

/**
 * 描述：共享文件 --- 其它组
 */
public class SharedFileOtherFragment extends BaseFragment implements
		View.OnClickListener, View.OnTouchListener,
		CompoundButton.OnCheckedChangeListener,
		ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener {
	private View rootView;

	private FloatingGroupExpandableListView listView;

	private View emptyView, loadingView;

	private Button shareButton;

	/**
	 * Set in onCreate and used by onCreateView, so it relies on the fragment lifecycle calling
	 * onCreate first.
	 */
	SharedFileActivity activity;

	/** 适配器 */
	private SharedFileListAdapter adapter;
	private WrapperExpandableListAdapter wrapperAdapter;

	/**
	 * Position of the single expanded group, or -1 when none is expanded; onGroupClick and
	 * onLoaded keep it in step with the list.
	 */
	private int selectedGroup = -1;

	// -----------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (SharedFileActivity) this.getActivity();
		Logger.e(tag, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_shared_file, container,
				false);

		listView = (FloatingGroupExpandableListView) rootView
				.findViewById(R.id.ft_shared_file_elv_data);
		listView.setChildDivider(activity.getResources().getDrawable(
				R.drawable.divider_gray_long));

		emptyView = rootView.findViewById(R.id.ft_shared_file_empty);
		loadingView = rootView.findViewById(R.id.ft_shared_file_loading);

		shareButton = (Button) emptyView
				.findViewById(R.id.ft_shared_file_empty_btn_share);
		shareButton.setOnClickListener(this);

		// With no groups the list shows emptyView, whose share button opens the file chooser
		// through onClick.
		listView.setEmptyView(emptyView);

		// 设置适配器
		adapter = new SharedFileListAdapter(activity, this, this);

		// The list is given the wrapper, but the inner adapter is the one that later gets data and
		// notifyDataSetChanged calls.
		wrapperAdapter = new WrapperExpandableListAdapter(adapter);
		listView.setAdapter(wrapperAdapter);
		listView.setOnGroupClickListener(this);
		listView.setOnChildClickListener(this);
		listView.setOnScrollListener(new OtherScrollListener(this));

		// Each new view starts a fresh load, so the groups reflect the share state at the time the
		// view is created.
		loadData();

		return rootView;
	}

	private void loadData() {
		// executeOnExecutor exists from API 11, so newer devices run the task on the shared
		// FileUtils.threadPool and older ones use plain execute.
		if (Build.VERSION.SDK_INT > 10) {
			new LoadTask().executeOnExecutor(FileUtils.threadPool);
		} else {
			new LoadTask().execute();
		}
	}

	/**
	 * true rebuilds all groups from the share info and online users, which also resets expansion
	 * to group 0; false only redraws the current groups.
	 */
	public void refresh(boolean isRebuild) {
		if (isRebuild) {
			loadData();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	// ----------------------------------------------------------------------------------------------------

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Example: with nothing open, a click on group 2 expands it; a second click on 2 collapses
		// it and stores -1; a click on 3 while 2 is open collapses 2 first. Returning true stops
		// the list from also toggling the group itself.
		if (selectedGroup == -1) {// 新展开
			listView.expandGroup(groupPosition);
			listView.setSelectedGroup(groupPosition);
			selectedGroup = groupPosition;
		} else if (selectedGroup == groupPosition) {// 选中组处于展开状态
			listView.collapseGroup(groupPosition);
			selectedGroup = -1;
		} else {
			listView.collapseGroup(selectedGroup);
			listView.expandGroup(groupPosition);
			listView.setSelectedGroup(groupPosition);
			selectedGroup = groupPosition;
		}
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		ViewHolder holder = (ViewHolder) v.getTag();
		FileInfoBean child = adapter.getChildBean(groupPosition, childPosition);
		
		// Action 0 allows any file. Cancel-sharing allows only children whose remote id equals
		// APP_PACKAGE_NAME, and download allows only the others; a refused click shows a hint
		// toast and leaves the box unchanged.
		switch (activity.actionType) {
		case 0:
			updateItemCheck(holder, groupPosition, child);
			break;
		case R.string.cancel_shared:// 取消分享
			if (AppConfig.APP_PACKAGE_NAME.equals(child.getRemoteId())) {
				updateItemCheck(holder, groupPosition, child);
			} else {
				activity.showHtmlToast(
						R.string.shared_file_hint_cancel_others_shared, 5000);
			}
			break;
		case R.string.download_shared:// 下载共享文件
			if (AppConfig.APP_PACKAGE_NAME.equals(child.getRemoteId())) {
				activity.showHtmlToast(
						R.string.shared_file_hint_download_self_shared, 5000);
			} else {
				updateItemCheck(holder, groupPosition, child);
			}
			break;
		default:
			break;
		}

		return false;
	}

	private void updateItemCheck(ViewHolder holder, int groupPosition,
			FileInfoBean child) {
		// The checked count is read after the toggle and onFileChecked, so it reflects the new
		// state. The list is redrawn only at boundaries. Example with 5 children: going from 4 to
		// 5 checked redraws (all checked), 5 to 4 redraws (count is 5-1), 1 to 0 redraws, and 2 to
		// 3 does not.
		int childsCount = adapter.getChildrenCount(groupPosition);
		holder.checkBox.toggle();
		activity.onFileChecked(child, holder);
		int childsCheckedCount = adapter.getCheckedChildCount(groupPosition);
		if (childsCheckedCount == childsCount) {
			Logger.e(tag,
					"listItemClick(notifyDataSetChanged) childsCheckedCount:"
							+ childsCheckedCount + "== childsCount:"
							+ childsCount);
			adapter.notifyDataSetChanged();
		} else if (childsCheckedCount == 0
				|| childsCheckedCount == childsCount - 1) {
			Logger.e(tag,
					"listItemClick(notifyDataSetChanged) childsCheckedCount==0 || "
							+ childsCheckedCount + "==" + (childsCount - 1));
			adapter.notifyDataSetChanged();
		}
	}

	/** 点击事件统一处理 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ft_shared_file_empty_btn_share:// 添加
			activity.openChoiceFile();
			break;
		default:
			break;
		}
	}

	/** 触碰事件 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A touch is allowed by setting check_state_tag to true, which lets onCheckedChanged act.
		// A refused touch returns true, consuming the event so the box does not toggle. The toast
		// fires only on ACTION_DOWN, giving one toast per gesture.
		boolean ret = false;
		Integer tag = (Integer) v.getTag(R.id.check_item_tag);
		FileInfoBean info = adapter.getGroupBean(tag);
		switch (activity.actionType) {
		case 0:
			v.setTag(R.id.check_state_tag, true);
			break;
		case R.string.cancel_shared:// 取消分享
			if (AppConfig.APP_PACKAGE_NAME.equals(info.getRemoteId())) {
				v.setTag(R.id.check_state_tag, true);
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					activity.showHtmlToast(
							R.string.shared_file_hint_cancel_others_shared, 5000);
				ret = true;
			}
			break;
		case R.string.download_shared:// 下载共享文件
			if (AppConfig.APP_PACKAGE_NAME.equals(info.getRemoteId())) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					activity.showHtmlToast(
							R.string.shared_file_hint_download_self_shared, 5000);
				ret = true;
			} else {
				v.setTag(R.id.check_state_tag, true);
			}
			break;
		default:// 与当前Activity状态无关
			break;
		}

		return ret;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Changes whose tag is false are ignored, so only a toggle that onTouch allowed selects or
		// clears the group's files.
		boolean checked = (Boolean) buttonView.getTag(R.id.check_state_tag);
		if (!checked) {
			return;
		}
		int groupPosition = (Integer) buttonView.getTag(R.id.check_item_tag);
		FileInfoBean group = adapter.getGroupBean(groupPosition);
		if (group != null) {
			List<FileInfoBean> childs = group.getChildList();
			// Every child of the group follows the group box, then the list and the activity's
			// bottom bar are refreshed once.
			for (FileInfoBean child : childs) {
				activity.setFileSelected(child, isChecked);
			}
			Logger.e(tag, "onCheckedChanged(notifyDataSetChanged)");
			adapter.notifyDataSetChanged();
			activity.updateBottomBar(false);
		}
	}

	/** 异步载入文件 */
	class LoadTask extends AsyncTask<Object, Void, List<FileInfoBean>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The empty view is hidden so it is not shown beside the loading view while the list
			// has no groups yet.
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<FileInfoBean> doInBackground(Object... params) {
			return buildFileList(params);
		}

		@Override
		protected void onPostExecute(List<FileInfoBean> result) {
			onLoaded(result);
		}

		/** 获取包含所有文件组数据 */
		protected List<FileInfoBean> buildFileList(Object... params) {
			// The local group comes first, with id APP_PACKAGE_NAME and name "我". It is followed
			// by one group per online user who shares at least one "other" file. Owners with no
			// such files get no group, so the result can be empty.
			List<FileInfoBean> groups = new ArrayList<FileInfoBean>();
			// 我[只包含共享文件]
			ShareInfoBean myShare = activity.getShareInfo();
			if (myShare != null) {
				List<FileInfoBean> myChilds = myShare.getFileList(FileUtil.FILE_TYPE.OTHER);
				if (myChilds.size() > 0) {
					FileInfoBean myGroup = new FileInfoBean(
							AppConfig.APP_PACKAGE_NAME,
							FileUtil.FILE_TYPE.OTHER.toString());
					myGroup.setName("我");
					myGroup.setType(FileUtil.FILE_TYPE.OTHER);
					myGroup.setChildList(myChilds);
					groups.add(myGroup);
				}
			}
			// 其它用户[只包含共享文件]
			for (UserInfoBean user : activity.manageCenter.getOnlineUsers()) {
				// Every online user's ip is recorded in the activity, including users who end up
				// with no group.
				activity.putUserIp(user.id, user.ip);
				ShareInfoBean share = user.getShareInfoBean();
				if (share != null) {
					List<FileInfoBean> childs = share.getFileList(FileUtil.FILE_TYPE.OTHER);
					if (childs.size() > 0) {
						FileInfoBean group = new FileInfoBean(user.id,
								FileUtil.FILE_TYPE.OTHER.toString());
						group.setName(user.getNickname());
						group.setType(FileUtil.FILE_TYPE.OTHER);
						group.setChildList(childs);
						groups.add(group);
					}
				}
			}
			return groups;
		}

		protected void onLoaded(List<FileInfoBean> result) {
			super.onPostExecute(result);
			loadingView.setVisibility(View.GONE);
			adapter.setGroups(result);
			// The old expanded group, or 0 when none was open, is collapsed before group 0 is
			// expanded and stored, so after a rebuild only group 0 is open.
			listView.collapseGroup(selectedGroup != -1 ? selectedGroup : 0);
			listView.expandGroup(0);
			listView.setSelectedGroup(0);
			selectedGroup = 0;
		}

	}// END OF [LoadTask]

}
