/*
 * Shows shared app-type files grouped by owner in an expandable list: the local user's group
 * first, then one group per online user, with onGroupClick keeping a single group open. A
 * background task builds the groups from the activity's share info and online users, hands them to
 * the adapter and opens group 0. onTouch screens touches on a group's check box against the
 * activity's actionType. onCheckedChanged then selects or clears every file in that group through
 * the activity, redraws the visible grid check boxes and updates the bottom bar. expandedGroup,
 * the adapter's currentGroup and the activity's selection map are the state these steps share.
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

public class SharedFileAppFragment extends BaseFragment implements
        View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener,
        ExpandableListView.OnGroupClickListener {

    private View rootView;
    private FloatingGroupExpandableListView listView;
    private View emptyView;

    private View loadingView;
    private Button shareButton;

    /**
     * Set in onCreate; every callback reads selection state and actionType through it.
     */
    SharedFileActivity activity;
    private FileExpandableAdapter adapter;
    private WrapperExpandableListAdapter wrapperAdapter;

    /**
     * Position of the open group, or -1 when none is open. onGroupClick, showFileList and
     * checkChilds4Group all read or set it.
     */
    private int expandedGroup = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires this page to be hosted by SharedFileActivity.
        activity = (SharedFileActivity) getActivity();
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

        // The empty view appears when the adapter has no groups; LoadFileListTask hides it while
        // loading.
        listView.setEmptyView(emptyView);
        adapter = new FileGroupAdapter(activity, this,
                this);
        // The list view is given the wrapper, while setFiles, notifyDataSetChanged and grid
        // lookups go to adapter directly.
        wrapperAdapter = new WrapperExpandableListAdapter(adapter);
        listView.setAdapter(wrapperAdapter);
        listView.setOnGroupClickListener(this);
        listView.setOnScrollListener(new AppScrollListener(this));

        // Loading starts on every view creation, so a recreated view fetches the lists again.
        loadFiles();
        return rootView;
    }

    private void loadFiles() {
        // executeOnExecutor exists only from API 11, so newer systems run the task on
        // FileUtils.threadPool and older ones fall back to execute.
        if (android.os.Build.VERSION.SDK_INT > 10) {
            new LoadFileListTask().executeOnExecutor(FileUtils.threadPool);
        } else {
            new LoadFileListTask().execute();
        }
    }



    /**
     * 刷新列表中的数据
     *
     * @param isReload       是否需要重新加载数据
     * @param resetSelection 是否把当前分组中的checkBox重置为不选中
     */
    public void refresh(boolean isReload, boolean resetSelection) {
        // The reset runs before the reload or redraw. It acts only on the visible check boxes and
        // does nothing while no group is open.
        if (resetSelection) checkChilds4Group(false, adapter.currentGroup);
        if (isReload) {
            loadFiles();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps one group open. With none open, the clicked group opens. Clicking the open group
     * closes it and sets both expandedGroup and adapter.currentGroup to -1. Clicking another
     * closes the old one first: with 2 open, a click on 4 collapses 2, expands and scrolls to 4,
     * and stores 4. Returning true stops the list's own toggling.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        if (expandedGroup == -1) {
            listView.expandGroup(groupPosition);
            listView.setSelectedGroup(groupPosition);
            expandedGroup = groupPosition;
        } else if (expandedGroup == groupPosition) {
            listView.collapseGroup(groupPosition);
            expandedGroup = -1;
            adapter.currentGroup = expandedGroup;
        } else {
            listView.collapseGroup(expandedGroup);
            listView.expandGroup(groupPosition);
            listView.setSelectedGroup(groupPosition);
            expandedGroup = groupPosition;
        }
        return true;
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

        // check_item_tag holds the group position, used to fetch that group's file.
        int itemPosition = (Integer) v
                .getTag(R.id.check_item_tag);
        FileInfoBean fileInfo = adapter.getGroupItem(itemPosition);
        boolean result = false;
        // With nothing selected, any group may be ticked. In cancel mode only a group whose remote
        // id is AppConfig.APP_PACKAGE_NAME may be ticked; in download mode only the others.
        // Allowed touches set check_state_tag to true for onCheckedChanged. Refused ones return
        // true to consume the touch, so the box does not toggle.
        switch (activity.actionType) {
            case 0:
                v.setTag(R.id.check_state_tag, true);
                break;
            case R.string.cancel_shared:
                if (AppConfig.APP_PACKAGE_NAME.equals(fileInfo.getRemoteId()))
                    v.setTag(R.id.check_state_tag, true);
                else {
                    // The hint shows only on ACTION_DOWN, so the move and up events of one gesture
                    // do not repeat it.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        activity.showHtmlToast(
                            R.string.shared_file_hint_cancel_others_shared,
                            5000);
                    result = true;
                }
                break;
            case R.string.download_shared:
                if (AppConfig.APP_PACKAGE_NAME.equals(fileInfo.getRemoteId())) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        activity.showHtmlToast(
                            R.string.shared_file_hint_download_self_shared,
                            5000);
                    result = true;
                } else
                    v.setTag(R.id.check_state_tag, true);
                break;
        }
        return result;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Changes with check_state_tag not set to true are ignored, so selection only changes
        // after onTouch has allowed the touch.
        boolean needChange = (Boolean) buttonView
                .getTag(R.id.check_state_tag);
        if (!needChange)
            return;

        int itemPosition = (Integer) buttonView
                .getTag(R.id.check_item_tag);
        FileInfoBean groupFile = adapter.getGroupItem(itemPosition);
        if (groupFile == null) {
            return;
        }
        List<FileInfoBean> childFiles = groupFile
                .getChildList();

        // setFileSelected updates the activity's map and count for each child without redrawing. A
        // group of five files makes five calls, then one updateBottomBar(false) at the end.
        for (FileInfoBean file : childFiles) {
            activity.setFileSelected(file, isChecked);
        }
        checkChilds4Group(isChecked, itemPosition);
        Logger.e(tag, "onCheckedChanged(notifyDataSetChanged)");
        adapter.notifyDataSetChanged();

        activity.updateBottomBar(false);
    }

    @SuppressWarnings("ConstantConditions")
    private void checkChilds4Group(boolean isChecked, int currentGroup) {
        Logger.e(tag, "checkChilds4Group(" + isChecked + " , " + currentGroup
                + ")");
        // With no group open, no grids are on screen to update.
        if (expandedGroup == -1)
            return;

        // Takes one grid per child of the open group from adapter.gridViews by child index; the
        // first missing grid ends the whole method.
        int groupCount = adapter.getChildrenCount(expandedGroup);
        for (int i = 0; i < groupCount; i++) {
            GridView gridView = adapter.gridViews.get(i);
            if (gridView == null) {
                Logger.d(tag, "checkChilds4Group() " + "gridView==null i=" + i);
                return;
            }
            int childCount = gridView.getChildCount();
            for (int j = 0; j < childCount; j++) {
                try {
                    // Each cell is expected to be a RelativeLayout whose second child is the check
                    // box. A cell of another shape throws, and the catch skips only that cell.
                    RelativeLayout parent = (RelativeLayout) gridView.getChildAt(j);
                    CustomCheckBox checkBox = (CustomCheckBox) parent
                            .getChildAt(1);
                    // When the open group is the target, every visible box takes isChecked.
                    // Otherwise each box mirrors whether its file id is in the activity's
                    // selection map.
                    if (expandedGroup == currentGroup) {
                        checkBox.setChecked(Boolean.valueOf(isChecked));
                    } else {

                        FileInfoBean fileInfo = (FileInfoBean) checkBox
                                .getTag();

                        if (activity.getSelectedFiles().containsKey(
                                fileInfo.getId()))
                            checkBox.setChecked(Boolean.valueOf(true));
                        else
                            checkBox.setChecked(Boolean.valueOf(false));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Builds the group list off the main thread and shows it on the main thread. onPreExecute
     * first swaps the empty view for the loading view.
     */
    class LoadFileListTask extends AsyncTask<Object, Void, List<FileInfoBean>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
        @Override
        protected List<FileInfoBean> doInBackground(Object... params) {

            return loadFileList(params);
        }
        @Override
        protected void onPostExecute(List<FileInfoBean> files) {

            showFileList(files);

        }

        /**
         * 展示文件。
         * 我的app：分组在列表第一个
         * 其他用户app：分组紧跟在我的app后面
         * @param files
         */
        protected void showFileList(List<FileInfoBean> files) {
            super.onPostExecute(files);
            loadingView.setVisibility(View.GONE);

            adapter.setFiles(files);
            // Collapses the previously open group, or group 0 when none was open, then opens group
            // 0, so after each load expandedGroup is 0 and matches the list.
            listView.collapseGroup(expandedGroup != -1 ? expandedGroup : 0);
            listView.expandGroup(0);
            listView.setSelectedGroup(0);
            expandedGroup = 0;
        }

        /**
         * 加载数据
         * @param params
         * @return
         */
        protected List<FileInfoBean> loadFileList(Object... params) {
            // Runs on the background thread. The local user's group comes first, only when it has
            // app files, and is built with AppConfig.APP_PACKAGE_NAME as its first constructor
            // argument.
            List<FileInfoBean> result = new ArrayList<FileInfoBean>();

            /**
             * 我的共享列表
             */
            ShareInfoBean shareInfoBean = activity.getShareInfo();
            if (shareInfoBean != null) {
                List<FileInfoBean> childList = shareInfoBean.getFileList(FileUtil.FILE_TYPE.APP);
                if (childList.size() > 0) {
                    FileInfoBean fileInfo = new FileInfoBean(AppConfig.APP_PACKAGE_NAME,
                            FileUtil.FILE_TYPE.APP.toString());
                    fileInfo.setName("我");
                    fileInfo.setType(FileUtil.FILE_TYPE.APP);
                    fileInfo.setChildList(childList);
                    result.add(fileInfo);
                }
            }
            /**
             * 在线用户的共享列表，每个用户一个分组
             */
            for (UserInfoBean userInfo : activity.manageCenter.getOnlineUsers()) {
                // Every online user's IP is recorded, even a user who shares nothing. Users
                // without share info or with no app files get no group.
                activity.putUserIp(userInfo.id, userInfo.ip);
                ShareInfoBean shareInfo = userInfo.getShareInfoBean();
                if (shareInfo == null) continue;
                List<FileInfoBean> childList = shareInfo.getFileList(FileUtil.FILE_TYPE.APP);
                if (childList.size() <= 0) continue;
                FileInfoBean fileInfo = new FileInfoBean(
                        userInfo.id,
                        FileUtil.FILE_TYPE.APP.toString());
                // Each user group is named by nickname and built from the user's id, in the order
                // getOnlineUsers returns the users.
                fileInfo.setName(userInfo.getNickname());
                fileInfo.setType(FileUtil.FILE_TYPE.APP);
                fileInfo.setChildList(childList);
                result.add(fileInfo);
            }
            return result;

        }

    }

}
