/*
 * Shows the photos shared by the local user and by each online user as an expandable list, with
 * one group per owner whose photos the adapter lays out in grid views, and lets the user check
 * them for the activity's current action. LoadTask collects the photo files off the UI thread, and
 * onLoaded hands them to the adapter and expands group 0. onGroupClick keeps one group expanded in
 * selectedGroup. A group checkbox is allowed in onTouch, which tags it. onCheckedChanged then
 * selects or clears all of that group's photos, and updateGroupChecks pushes the state onto the
 * visible grid checkboxes directly.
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
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseFragment;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.FileUtils;
import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;
import net.dx.views.CustomCheckBox;

/**
 * 描述：共享文件 --- 图片组
 */
public class SharedFilePhotoFragment extends BaseFragment implements
		View.OnClickListener, View.OnTouchListener,
		CompoundButton.OnCheckedChangeListener,
		ExpandableListView.OnGroupClickListener {

	private View rootView;

	private FloatingGroupExpandableListView listView;

	private View emptyView, loadingView;

	private Button shareButton;

	SharedFileActivity activity;

	/** 适配器 */
	private PhotoGroupAdapter adapter;
	private WrapperExpandableListAdapter wrapperAdapter;

	/**
	 * Position of the expanded group, or -1 when none is open; updateGroupChecks also uses it to
	 * decide which group's grids to update.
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

		emptyView = rootView.findViewById(R.id.ft_shared_file_empty);
		loadingView = rootView.findViewById(R.id.ft_shared_file_loading);

		shareButton = (Button) emptyView
				.findViewById(R.id.ft_shared_file_empty_btn_share);
		shareButton.setOnClickListener(this);

		listView.setEmptyView(emptyView);

		// 设置适配器
		adapter = new PhotoGroupAdapter(activity, this, this);
		// The list holds the wrapper, while data and notifyDataSetChanged go to the inner adapter.
		wrapperAdapter = new WrapperExpandableListAdapter(adapter);

		listView.setAdapter(wrapperAdapter);
		listView.setOnGroupClickListener(this);
		listView.setOnScrollListener(new PhotoScrollListener(this));

		loadData();

		return rootView;
	}

	private void loadData() {
		// executeOnExecutor exists from API 11, so newer devices use the shared
		// FileUtils.threadPool and older ones fall back to execute.
		if (Build.VERSION.SDK_INT > 10) {
			new LoadTask().executeOnExecutor(FileUtils.threadPool);
		} else {
			new LoadTask().execute();
		}
	}

	/**
	 * isChanged re-syncs the visible checkboxes before anything else, isRebuild reloads all groups
	 * and resets expansion to group 0, and otherwise the current groups are only redrawn.
	 */
	public void refresh(boolean isRebuild, boolean isChanged) {
		if (isChanged) {
			// Passing false with adapter.currentGroup clears the visible boxes when that matches
			// selectedGroup. Otherwise each box is reset from activity.getSelectedFiles().
			updateGroupChecks(false, adapter.currentGroup);
		}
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
		// Example: with nothing open, clicking group 1 expands it; clicking 1 again collapses it
		// and stores -1; clicking 2 while 1 is open collapses 1 and expands 2. Returning true
		// consumes the click.
		if (selectedGroup == -1) {// 新展开
			listView.expandGroup(groupPosition);
			listView.setSelectedGroup(groupPosition);
			selectedGroup = groupPosition;
		} else if (selectedGroup == groupPosition) {// 选中组处于展开状态
			listView.collapseGroup(groupPosition);
			selectedGroup = -1;
			// Only the collapse path updates adapter.currentGroup here; the expand paths leave it
			// unchanged.
			adapter.currentGroup = selectedGroup;
		} else {
			listView.collapseGroup(selectedGroup);
			listView.expandGroup(groupPosition);
			listView.setSelectedGroup(groupPosition);
			selectedGroup = groupPosition;
		}
		return true;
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
		boolean ret = false;
		Integer tag = (Integer) v.getTag(R.id.check_item_tag);
		// The checkbox's check_item_tag holds its group position, which gives the group whose
		// remote id decides the action rules.
		FileInfoBean group = adapter.getGroupItem(tag);
		// Action 0 allows any group. Cancel-sharing allows only the group whose remote id is
		// APP_PACKAGE_NAME, and download allows only other owners. A refused touch is consumed and
		// shows a toast once, on ACTION_DOWN.
		switch (activity.actionType) {
		case 0:
			v.setTag(R.id.check_state_tag, true);
			break;
		case R.string.cancel_shared:// 取消分享
			if (AppConfig.APP_PACKAGE_NAME.equals(group.getRemoteId())) {
				v.setTag(R.id.check_state_tag, true);
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					activity.showHtmlToast(
							R.string.shared_file_hint_cancel_others_shared, 5000);
				ret = true;
			}
			break;
		case R.string.download_shared:// 下载共享文件
			if (AppConfig.APP_PACKAGE_NAME.equals(group.getRemoteId())) {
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
		// Changes whose tag is false are ignored, so only a toggle that onTouch allowed changes
		// the selection.
		boolean checked = (Boolean) buttonView.getTag(R.id.check_state_tag);
		if (!checked) {
			return;
		}
		int groupPosition = (Integer) buttonView.getTag(R.id.check_item_tag);
		FileInfoBean group = adapter.getGroupItem(groupPosition);
		if (group != null) {
			List<FileInfoBean> childs = group.getChildList();
			for (FileInfoBean child : childs) {
				activity.setFileSelected(child, isChecked);
			}
			// The activity's selection is updated first, so grid boxes outside the expanded group
			// can be re-read from getSelectedFiles.
			updateGroupChecks(isChecked, groupPosition);
			Logger.e(tag, "onCheckedChanged(notifyDataSetChanged)");
			adapter.notifyDataSetChanged();
			activity.updateBottomBar(false);
		}
	}

	/** 更新组内所有子项目的选中状态 */
	private void updateGroupChecks(boolean check, int groupPosition) {
		Logger.e(tag, "checkChilds4Group() " + check + " , groupPosition : "
				+ groupPosition);
		// Nothing happens when no group is expanded. For each child index of the expanded group,
		// the matching grid in adapter.gridViews is walked. The first null grid ends the whole
		// method, so later grids stay unchanged.
		if (selectedGroup != -1) {
			int childCount = adapter.getChildrenCount(selectedGroup);
			for (int i = 0; i < childCount; i++) {
				GridView gridView = adapter.gridViews.get(i);
				Logger.e(tag, "" + selectedGroup + "  " + groupPosition);
				if (gridView == null) {
					Logger.d(tag, "checkChilds4Group() i=" + i);
					return;
				}
				int count = gridView.getChildCount();
				for (int j = 0; j < count; j++) {
					Logger.e(tag, "checkChilds4Group() i=" + i + " , j=" + j);
					try {
						// Each grid cell is expected to be a RelativeLayout with the
						// CustomCheckBox as its second child. A cell that fails the cast or has no
						// bean tag is logged, and the loop goes on to the next cell.
						RelativeLayout group = (RelativeLayout) gridView
								.getChildAt(j);
						CustomCheckBox ccb = (CustomCheckBox) group
								.getChildAt(1);
						// When the target is the expanded group, every box takes the given state.
						// Otherwise each box is set from whether its file id is a key in the
						// activity's selected files.
						if (selectedGroup == groupPosition) {
							ccb.setChecked(check);
						} else {
							FileInfoBean info = (FileInfoBean) ccb.getTag();
							if (activity.getSelectedFiles().containsKey(
									info.getId())) {
								ccb.setChecked(true);
							} else {
								ccb.setChecked(false);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/** 异步载入文件 */
	class LoadTask extends AsyncTask<Object, Void, List<FileInfoBean>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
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
			List<FileInfoBean> groups = new ArrayList<FileInfoBean>();
			// 我[只包含共享文件]
			ShareInfoBean myShare = activity.getShareInfo();
			if (myShare != null) {
				List<FileInfoBean> myChilds = myShare
						.getFileList(FileUtil.FILE_TYPE.PHOTO);
				if (myChilds.size() > 0) {
					FileInfoBean myGroup = new FileInfoBean(
							AppConfig.APP_PACKAGE_NAME,
							FileUtil.FILE_TYPE.PHOTO.toString());
					myGroup.setName("我");
					myGroup.setType(FileUtil.FILE_TYPE.PHOTO);
					myGroup.setChildList(myChilds);
					groups.add(myGroup);
				}
			}
			// 其它用户[只包含共享文件]
			for (UserInfoBean user : activity.manageCenter.getOnlineUsers()) {
				activity.putUserIp(user.id, user.ip);
				ShareInfoBean share = user.getShareInfoBean();
				if (share != null) {
					List<FileInfoBean> childs = share
							.getFileList(FileUtil.FILE_TYPE.PHOTO);
					if (childs.size() > 0) {
						FileInfoBean group = new FileInfoBean(user.id,
								FileUtil.FILE_TYPE.PHOTO.toString());
						group.setName(user.getNickname());
						group.setType(FileUtil.FILE_TYPE.PHOTO);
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
			adapter.setFiles(result);
			// The previously open group, or 0 when none was open, is collapsed before group 0 is
			// expanded and selected, keeping a single open group after every load.
			listView.collapseGroup(selectedGroup != -1 ? selectedGroup : 0);
			listView.expandGroup(0);
			listView.setSelectedGroup(0);
			selectedGroup = 0;
		}

	}// END OF [LoadTask]

}
