/*
 * Lists the music files shared in the group as an expandable list grouped by sharer: this device
 * first, then every online user who shares music. onCreateView wires the views and adapter and
 * starts MusicLoadTask, which builds the groups away from the UI thread and hands them to the
 * adapter when done. Child clicks and group-checkbox touches are checked against the activity's
 * actionType, so downloading refuses this device's own files and cancelling a share accepts
 * nothing else. Accepted choices go to SharedFileActivity, and selectedGroup is shared between the
 * group-click handler and the load task.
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

public class SharedFileMusicFragment extends BaseFragment implements
        View.OnClickListener, View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener,
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {
    private View rootView;
    private FloatingGroupExpandableListView listView;
    private View emptyView;
    private View loadingView;

    private Button shareButton;

    SharedFileActivity activity;
    /**
     * Holds the group that this fragment's own calls last expanded, or -1 when none is tracked
     * open; both the click handler and the load task update it.
     */
    private int selectedGroup = -1;
    private SharedFileListAdapter adapter;
    /**
     * The floating-group list needs this wrapper as its adapter, while the fragment works on the
     * wrapped adapter for bean lookups, checked counts and redraws.
     */
    private WrapperExpandableListAdapter stickyAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity has to be a SharedFileActivity; the cast throws otherwise, and the
        // handlers depend on its actionType and callbacks.
        activity = (SharedFileActivity) getActivity();
        Logger.e(tag, "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shared_file, container,
                false);

        listView = (FloatingGroupExpandableListView) rootView.findViewById(R.id.ft_shared_file_elv_data);
        listView.setChildDivider(activity.getResources().getDrawable(R.drawable.divider_gray_long));
        
        emptyView = rootView.findViewById(R.id.ft_shared_file_empty);
        loadingView = rootView.findViewById(R.id.ft_shared_file_loading);
        shareButton = (Button) emptyView.findViewById(R.id.ft_shared_file_empty_btn_share);
        shareButton.setOnClickListener(this);
        // With no groups in the adapter the list swaps in emptyView, and only then can its share
        // button open the file chooser.
        listView.setEmptyView(emptyView);

        adapter = new SharedFileListAdapter(activity, this, this);
        stickyAdapter = new WrapperExpandableListAdapter(adapter);
        listView.setAdapter(stickyAdapter);

        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnScrollListener(new MusicScrollListener(this));

        // Each time the view is created the groups are rebuilt from the activity's current share
        // data.
        loadFiles();
        return rootView;
    }

    private void loadFiles() {
        // On API 11 and later the task runs on FileUtils.threadPool through executeOnExecutor,
        // which older platforms lack, so they use execute().
        if (Build.VERSION.SDK_INT > 10) {
            new MusicLoadTask().executeOnExecutor(FileUtils.threadPool);
        } else {
            new MusicLoadTask().execute();
        }
    }
    
    /**
     * A forced refresh rebuilds every group in the background; a plain one just redraws current
     * rows, such as after a selection change.
     */
    public void refresh(boolean force) {
        if(force) {
            loadFiles();
            return;
        }
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Returns true so the list leaves expansion to this method. For example, with group 0 open,
     * clicking group 2 collapses 0, expands and scrolls to 2, and stores 2; clicking group 2 again
     * collapses it and resets selectedGroup to -1.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        if (selectedGroup == -1) {
            listView.expandGroup(groupPosition);
            listView.setSelectedGroup(groupPosition);
            selectedGroup = groupPosition;
        } else if (selectedGroup == groupPosition) {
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
    public boolean onChildClick(ExpandableListView parent, View view,
                                int groupPosition, int childPosition, long id) {
        ViewHolder holder = (ViewHolder) view.getTag();
        FileInfoBean bean = adapter.getChildBean(groupPosition, childPosition);
        // An actionType of 0 lets every file toggle, the two string ids filter by owner, and other
        // values make the click do nothing.
        switch (activity.actionType) {
            case 0:
                updateChildSelection(holder, groupPosition, bean);
                break;
            case R.string.download_shared:  //下载
                // Files whose remote id equals AppConfig.APP_PACKAGE_NAME, the id of the local
                // group, belong to this device, so a download request shows a hint toast instead.
                if (AppConfig.APP_PACKAGE_NAME.equals(bean.getRemoteId())) {
                    activity.showHtmlToast(R.string.shared_file_hint_download_self_shared, 5000);
                } else {
                    updateChildSelection(holder, groupPosition, bean);
                }
                break;
            case R.string.cancel_shared:    //取消分享
                if (AppConfig.APP_PACKAGE_NAME.equals(bean.getRemoteId())) {
                    updateChildSelection(holder, groupPosition, bean);
                } else {
                    activity.showHtmlToast(R.string.shared_file_hint_cancel_others_shared, 5000);
                }
                break;
        }
        return false;
    }

    private void updateChildSelection(ViewHolder holder, int groupPosition, FileInfoBean bean) {
        // The child total does not change when a box is toggled, so it can be read first.
        int childsCount = adapter.getChildrenCount(groupPosition);
        holder.checkBox.toggle();
        activity.onFileChecked(bean, holder);
        int childsCheckedCount = adapter
                .getCheckedChildCount(groupPosition);
        // A redraw happens only when the count after toggling equals all children, zero, or one
        // less than all. With 4 children, counts 4, 0 and 3 redraw, while 1 and 2 leave only the
        // toggled box updated.
        if (childsCheckedCount == childsCount) {
            Logger.e(
                    tag,
                    "listItemClick(notifyDataSetChanged) childsCheckedCount:"
                            + childsCheckedCount + "== childsCount:"
                            + childsCount);
            adapter.notifyDataSetChanged();
        } else if (childsCheckedCount == 0
                || childsCheckedCount == childsCount - 1) {
            Logger.e(
                    tag,
                    "listItemClick(notifyDataSetChanged) childsCheckedCount==0 || "
                            + childsCheckedCount + "=="
                            + (childsCount - 1));
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ft_shared_file_empty_btn_share:
                activity.openChoiceFile();
                break;
        }
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // check_item_tag on the checkbox holds its group position; the group bean found with it
        // tells whose files the group holds.
        int groupPosition = (Integer) v.getTag(R.id.check_item_tag);
        FileInfoBean bean = adapter.getGroupBean(groupPosition);
        switch (activity.actionType) {
            case 0:
                // Marks the coming checked change as user-made, so onCheckedChanged will act on
                // it.
                v.setTag(R.id.check_state_tag, Boolean.valueOf(true));
                return false;
            case R.string.download_shared:  //下载
                if (AppConfig.APP_PACKAGE_NAME.equals(bean.getRemoteId())) {
                    // The hint appears on ACTION_DOWN only, once per gesture; returning true
                    // swallows the touch, so the checkbox keeps its state.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        activity.showHtmlToast(R.string.shared_file_hint_download_self_shared, 5000);
                    return true;
                }
                v.setTag(R.id.check_state_tag, Boolean.valueOf(true));
                return false;
            case R.string.cancel_shared:    //取消分享
                if (AppConfig.APP_PACKAGE_NAME.equals(bean.getRemoteId())) {
                    v.setTag(R.id.check_state_tag, Boolean.valueOf(true));
                    return false;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        activity.showHtmlToast(R.string.shared_file_hint_cancel_others_shared, 5000);
                    return true;
                }
        }
        // Unknown actionType values leave the tag alone and pass the touch on.
        return false;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The check_state_tag flag is read here, and the block below runs only when onTouch set it
        // to true for a touch that was allowed through.
        boolean isClick = (Boolean) buttonView.getTag(R.id.check_state_tag);
        if (isClick) {
            int groupPosition = (Integer) buttonView.getTag(R.id.check_item_tag);
            FileInfoBean bean = adapter.getGroupBean(groupPosition);
            if (bean != null) {
                // The group checkbox state is copied to each child file, then one redraw and a
                // bottom-bar update follow.
                for (FileInfoBean childBean : bean.getChildList()) {
                    activity.setFileSelected(childBean, isChecked);
                }
                Logger.e(tag, "onCheckedChanged(notifyDataSetChanged)");
                adapter.notifyDataSetChanged();
                activity.updateBottomBar(false);
            }
        }
    }

    class MusicLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return buildFileList(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // On the UI thread the raw result from doInBackground is cast back to the list that
            // buildFileList returned.
            applyFileList((List<FileInfoBean>) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hiding the empty view during the load keeps an unfinished list from looking empty.
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
        
        protected List<FileInfoBean> buildFileList(Object... params) {
            // Groups are added in a fixed order: this device's group named "我" when share info
            // exists and holds music, then online users as getOnlineUsers lists them.
            List<FileInfoBean> fileList = new ArrayList<>();
            ShareInfoBean shareInfo = activity.getShareInfo();
            if (shareInfo != null) {
                List<FileInfoBean> musicList = shareInfo.getFileList(FileUtil.FILE_TYPE.MUSIC);
                if (musicList.size() > 0) {
                    FileInfoBean groupDevice = new FileInfoBean(AppConfig.APP_PACKAGE_NAME, FileUtil.FILE_TYPE.MUSIC.toString());
                    groupDevice.setName("我");
                    groupDevice.setType(FileUtil.FILE_TYPE.MUSIC);
                    groupDevice.setChildList(musicList);
                    fileList.add(groupDevice);
                }
            }
            List<UserInfoBean> userList = activity.manageCenter.getOnlineUsers();
            for (UserInfoBean user : userList) {
                // Every online user's ip is stored first, even when that user shares nothing.
                activity.putUserIp(user.id, user.ip);
                ShareInfoBean shareInfoBean = user.getShareInfoBean();
                if (shareInfoBean == null) {
                    continue;
                }
                List<FileInfoBean> musicList = shareInfoBean.getFileList(FileUtil.FILE_TYPE.MUSIC);
                if (musicList.size() > 0) {
                    FileInfoBean groupDevice = new FileInfoBean(user.id, FileUtil.FILE_TYPE.MUSIC.toString());
                    groupDevice.setName(user.getNickname());
                    groupDevice.setType(FileUtil.FILE_TYPE.MUSIC);
                    groupDevice.setChildList(musicList);
                    fileList.add(groupDevice);
                }
            }
            return fileList;
        }
        
        protected void applyFileList(List<FileInfoBean> fileList) {
            super.onPostExecute(fileList);
            loadingView.setVisibility(View.GONE);
            adapter.setGroups(fileList);
            // The previously open group, or group 0 when none is tracked, is collapsed before
            // group 0 is expanded and selected. For example, selectedGroup 3 collapses group 3,
            // group 0 then opens, and selectedGroup is set to 0 for later group clicks.
            listView
                    .collapseGroup(selectedGroup != -1 ? selectedGroup : 0);
            listView.expandGroup(0);
            listView.setSelectedGroup(0);
            selectedGroup = 0;
        }
    }
}
