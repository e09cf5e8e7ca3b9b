/*
 * Shows shared videos grouped by owner in a floating-group expandable list: this device's shares
 * first, then one group per online user who shares videos. A background task builds the groups
 * from the activity's share info and online users, records each user's IP on the activity, and
 * passes the list to the adapter, which opens the first group. Only one group is open at a time,
 * tracked in selectedGroup. A group's header checkbox selects or clears all of that owner's
 * videos. onTouch decides whether the current action allows the change and flags it as user-made;
 * onCheckedChanged then applies the selection and syncs the visible grid checkboxes.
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
import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import net.dx.cye.file.FileUtils;
import net.talrolor.utils.FileUtil.FILE_TYPE;
import net.talrolor.utils.Logger;
import net.dx.views.CustomCheckBox;

public class SharedFileVideoFragment extends BaseFragment implements
		View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener,
		ExpandableListView.OnGroupClickListener {

	SharedFileActivity activity;

	private View rootView;
	private FloatingGroupExpandableListView listView;
	private Button shareButton;
	private View emptyView;
	private View loadingView;
	/**
	 * Position of the one expanded group, or -1 when none is open.
	 */
	private int selectedGroup = -1;

	private VideoGroupAdapter adapter;
	private WrapperExpandableListAdapter wrapperAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (SharedFileActivity)this.getActivity();
		Logger.e(tag, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_shared_file, container, false);

		listView = (FloatingGroupExpandableListView)rootView.findViewById(R.id.ft_shared_file_elv_data);
		emptyView = rootView.findViewById(R.id.ft_shared_file_empty);
		loadingView = rootView.findViewById(R.id.ft_shared_file_loading);
		shareButton = (Button)emptyView.findViewById(R.id.ft_shared_file_empty_btn_share);
		shareButton.setOnClickListener(this);

		listView.setEmptyView(emptyView);

		adapter = new VideoGroupAdapter(activity, this, this);
		wrapperAdapter = new WrapperExpandableListAdapter(adapter);
		listView.setAdapter(wrapperAdapter);
		listView.setOnGroupClickListener(this);
		listView.setOnScrollListener(new SharedFileScrollListener(this));

		loadVideoList();
		return rootView;
	}

	private void loadVideoList() {
		// executeOnExecutor exists from API 11, so older versions use plain execute.
		if (Build.VERSION.SDK_INT > 10) {
			new LoadVideosTask().executeOnExecutor(FileUtils.threadPool);
		} else {
			new LoadVideosTask().execute();
		}
	}

	/**
	 * flag true reloads the list from the activity; false only redraws. When checkChilds is set,
	 * the visible cell checkboxes of the open group are first resynced with the selection map.
	 */
	public void refresh(boolean flag, boolean checkChilds) {
		if (checkChilds) {
			checkChildrenOfGroup(false, adapter.currentGroup);
		}
		if (flag) {
			loadVideoList();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View view,
			int groupPosition, long id) {
		// With no group open, the tapped group opens. Tapping the open group closes it and clears
		// the adapter's currentGroup. Tapping another group closes the old one and opens the new
		// one. Returning true stops the list's own expand and collapse, so this method alone
		// toggles groups.
		if (selectedGroup == -1) {
			listView.expandGroup(groupPosition);
			listView.setSelectedGroup(groupPosition);
			selectedGroup = groupPosition;
		} else if (selectedGroup == groupPosition) {
			listView.collapseGroup(groupPosition);
			selectedGroup = -1;
			adapter.currentGroup = selectedGroup;
		} else {
			listView.collapseGroup(selectedGroup);
			listView.expandGroup(groupPosition);
			listView.setSelectedGroup(groupPosition);
			selectedGroup = groupPosition;
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ft_shared_file_empty_btn_share:
				activity.openChoiceFile();
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The group position comes from the tag the adapter put on the header checkbox.
		Integer position = (Integer) v.getTag(R.id.check_item_tag);
		FileInfoBean file = adapter.getGroupItem(position);
		boolean consumed = false;
		// Setting check_state_tag to true marks the next checked change as user-made so
		// onCheckedChanged acts on it. Returning true consumes the touch, so the box does not
		// toggle. The toast fires only on ACTION_DOWN, giving one toast per tap rather than one
		// per touch event.
		switch (activity.actionType) {
			case 0:
				v.setTag(R.id.check_state_tag, true);
				break;
			case R.string.cancel_shared:
				if (AppConfig.APP_PACKAGE_NAME.equals(file.getRemoteId())) {
					v.setTag(R.id.check_state_tag, true);
				} else {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						activity.showHtmlToast(R.string.shared_file_hint_cancel_others_shared, 5000);
					}
					consumed = true;
				}
				break;
			case R.string.download_shared:
				if (AppConfig.APP_PACKAGE_NAME.equals(file.getRemoteId())) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						activity.showHtmlToast(R.string.shared_file_hint_download_self_shared, 5000);
					}
					consumed = true;
				} else {
					v.setTag(R.id.check_state_tag, true);
				}
				break;
			default:
				break;
		}
		return consumed;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only changes flagged by onTouch are acted on; binding resets the flag to false, so
		// checks set while drawing are ignored.
		if ((Boolean) buttonView.getTag(R.id.check_state_tag)) {
			int position = (Integer) buttonView.getTag(R.id.check_item_tag);
			FileInfoBean file = adapter.getGroupItem(position);
			if (file != null) {
				// Every video of the owner is selected or cleared. The visible cells are then
				// synced, the list is redrawn and the bottom bar is updated.
				for(FileInfoBean child : file.getChildList()){
					activity.setFileSelected(child, isChecked);
				}
				checkChildrenOfGroup(isChecked, position);

				Logger.e(tag, "onCheckedChanged(notifyDataSetChanged)");
				adapter.notifyDataSetChanged();
				activity.updateBottomBar(false);
			}
		}
	}

	private void checkChildrenOfGroup(boolean isChecked, int position){
		Logger.e(tag, "checkChilds4Group() " + isChecked + " , groupPosition : " + position);
		// Only the open group's cells are on screen, so nothing is synced when no group is open.
		if(selectedGroup != -1){
			int len = adapter.getChildrenCount(selectedGroup);
			for(int i = 0; i < len ; i++){
				// gridViews is keyed by row index, and the first missing row ends the whole sync
				// rather than skipping that row.
				GridView childView = adapter.gridViews.get(i);
				Logger.e(tag, selectedGroup + "  " + position);
				if(childView == null){
					Logger.d(tag, "checkChilds4Group() i=" + i);
					return;
				}
				int viewLen = childView.getChildCount();
				for(int j = 0; j < viewLen; j++){
					Logger.e(tag, "checkChilds4Group() i=" + i + " , j=" + j);
					try{
						RelativeLayout layout = (RelativeLayout)childView.getChildAt(j);
						// The checkbox is taken as the third child of each cell's RelativeLayout.
						// A cell laid out differently fails the cast, which is caught and logged
						// below.
						CustomCheckBox cb = (CustomCheckBox)layout.getChildAt(2);
						// When the toggled group is the open one, every visible box takes the new
						// state. Otherwise each box is reset from the selection map using the file
						// bean stored on its tag.
						if(selectedGroup == position){
							cb.setChecked(isChecked);
						}else{
							FileInfoBean file = (FileInfoBean)cb.getTag();
							if(activity.getSelectedFiles().containsKey(file.getId())){
								cb.setChecked(true);
							}else{
								cb.setChecked(false);
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}

	}


	class LoadVideosTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			return buildFileList(params);
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object result) {
			showResults((List<FileInfoBean>) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading view replaces the empty view until showResults hides it.
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		/**
		 * Runs on the background thread from doInBackground. It reads the activity's share info
		 * and online users and stores each user's IP through putUserIp.
		 */
		protected List<FileInfoBean> buildFileList(Object... param) {
			List<FileInfoBean> list = new ArrayList<>();
			// 本机共享的视频
			ShareInfoBean shareInfo = activity.getShareInfo();
			if (shareInfo != null) {
				List<FileInfoBean> videoList = shareInfo.getFileList(FILE_TYPE.VIDEO);
				// Owners with no videos get no group, so group positions do not follow the order
				// of users one to one.
				if (videoList.size() > 0) {
					// The local group is built with the app package name where user groups use the
					// user id.
					FileInfoBean file = new FileInfoBean(AppConfig.APP_PACKAGE_NAME, FILE_TYPE.VIDEO.toString());
					file.setName("我");
					file.setType(FILE_TYPE.VIDEO);
					file.setChildList(videoList);
					list.add(file);
				}
			}
			for (UserInfoBean user : activity.manageCenter.getOnlineUsers()) {
				activity.putUserIp(user.id, user.ip); // 保存用户ip
				ShareInfoBean bean = user.getShareInfoBean();
				if (bean != null) {
					List<FileInfoBean> videoList = bean.getFileList(FILE_TYPE.VIDEO);
					if (videoList.size() > 0) {
						FileInfoBean file = new FileInfoBean(user.id, FILE_TYPE.VIDEO.toString());
						file.setName(user.getNickname());
						file.setType(FILE_TYPE.VIDEO);
						file.setChildList(videoList);
						list.add(file);
					}
				}
			}
			return list;
		}

		/**
		 * Runs on the UI thread. setFiles clears the adapter's per-position caches before the new
		 * groups are shown.
		 */
		protected void showResults(List<FileInfoBean> files) {
			super.onPostExecute(files);
			loadingView.setVisibility(View.GONE);
			adapter.setFiles(files);
			// The previously open group, or group 0, is collapsed and the first group is opened,
			// so after each reload the first owner is expanded and selectedGroup is 0.
			listView.collapseGroup(selectedGroup != -1 ? selectedGroup : 0);
			listView.expandGroup(0);
			listView.setSelectedGroup(0);
			selectedGroup = 0;
		}

	}

}
