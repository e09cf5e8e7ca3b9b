/*
 * Lists the document files shared in the group as an expandable list with one group per sharer:
 * first the local device, then each online user who shares documents. onCreateView builds the
 * views and adapter and starts DocLoadTask. That task collects the groups on a worker thread and
 * passes them to the adapter on the UI thread. Child clicks and touches on a group checkbox are
 * filtered by the activity's actionType: downloads skip this device's own files, and cancelling a
 * share accepts only them. Selections that pass are reported to SharedFileActivity, and
 * selectedGroup ties the group-click handler to the load task.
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

public class SharedFileDocFragment extends BaseFragment implements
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
     * Position of the group this fragment last expanded, or -1 when it tracks none open;
     * onGroupClick and applyFileList keep it in step so their expansions leave one group open at a
     * time.
     */
    private int selectedGroup = -1;
    private SharedFileListAdapter adapter;
    /**
     * The floating-group list takes its data through this wrapper, while the fragment keeps the
     * inner adapter for lookups, checked counts and refreshes.
     */
    private WrapperExpandableListAdapter stickyAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be hosted by SharedFileActivity, because this cast fails for any other
        // host and every handler below calls into the activity.
        activity = (SharedFileActivity) getActivity();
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
        // The list shows emptyView when the adapter has no groups, so the share button that opens
        // file choice appears only for an empty list.
        listView.setEmptyView(emptyView);

        adapter = new SharedFileListAdapter(activity, this, this);
        stickyAdapter = new WrapperExpandableListAdapter(adapter);
        listView.setAdapter(stickyAdapter);

        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnScrollListener(new DocScrollListener(this));

        // Loading starts on every view creation, so a recreated view always reloads from the
        // activity's current share data.
        loadFiles();
        return rootView;
    }

    private void loadFiles() {
        // executeOnExecutor exists only from API 11, so newer devices run the task on the shared
        // FileUtils.threadPool, and older ones fall back to plain execute().
        if (Build.VERSION.SDK_INT > 10) {
            new DocLoadTask().executeOnExecutor(FileUtils.threadPool);
        } else {
            new DocLoadTask().execute();
        }
    }

    /**
     * force reloads all groups from share data in the background; otherwise only the existing rows
     * are redrawn, for example after selection changes.
     */
    public void refresh(boolean force) {
        if(force) {
            loadFiles();
            return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Expands and collapses groups itself and returns true so the list does not also toggle the
     * group. For example, with group 1 open, clicking group 3 collapses 1, expands and scrolls to
     * 3, and stores 3; clicking 3 again collapses it and stores -1.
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
        // actionType 0 lets any file toggle, and the two string ids restrict selection by owner;
        // any other value ignores the click.
        switch (activity.actionType) {
            case 0:
                updateChildSelection(holder, groupPosition, bean);
                break;
            case R.string.download_shared:  //下载
                // A remote id equal to AppConfig.APP_PACKAGE_NAME, the id also given to the local
                // group, marks this device's own file, which cannot be downloaded.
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
        // The total stays the same when a box is toggled, so reading it before the toggle is safe.
        int childsCount = adapter.getChildrenCount(groupPosition);
        holder.checkBox.toggle();
        activity.onFileChecked(bean, holder);
        int childsCheckedCount = adapter
                .getCheckedChildCount(groupPosition);
        // The adapter is redrawn only when the new checked count is all, none or one short of all.
        // For example, with 3 children, counts 3, 0 and 2 trigger a redraw, and a count of 1
        // relies on the toggled checkbox alone.
        if (childsCheckedCount == childsCount) {
            Logger.e(tag, "listItemClick(childsCheckedCount == childsCount)");
            adapter.notifyDataSetChanged();
        } else if (childsCheckedCount == 0
                || childsCheckedCount == childsCount - 1) {
            Logger.e(
                    tag,
                    "listItemClick(childsCheckedCount == 0 || childsCheckedCount == childsCount - 1)");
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
        // The group position was stored on the checkbox under check_item_tag, and the group bean
        // read through it decides ownership.
        int groupPosition = (Integer) v.getTag(R.id.check_item_tag);
        FileInfoBean bean = adapter.getGroupBean(groupPosition);
        switch (activity.actionType) {
            case 0:
                // Setting check_state_tag to true lets onCheckedChanged act on the change this
                // touch is about to cause.
                v.setTag(R.id.check_state_tag, Boolean.valueOf(true));
                return false;
            case R.string.download_shared:  //下载
                if (AppConfig.APP_PACKAGE_NAME.equals(bean.getRemoteId())) {
                    // The toast shows only on ACTION_DOWN, so a gesture gives one hint and not one
                    // per move or up event, and returning true consumes the touch so the checkbox
                    // never toggles.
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
        // For any other actionType the tag is left unchanged and the touch goes on to the
        // checkbox.
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The handler acts only when the tag is true, which onTouch sets just before a permitted
        // touch reaches the checkbox.
        boolean isClick = (Boolean) buttonView.getTag(R.id.check_state_tag);
        if (isClick) {
            int groupPosition = (Integer) buttonView.getTag(R.id.check_item_tag);
            FileInfoBean bean = adapter.getGroupBean(groupPosition);
            if (bean != null) {
                // Checking a group header applies the same state to every child, then redraws the
                // list and the bottom bar once after the loop.
                for (FileInfoBean childBean : bean.getChildList()) {
                    activity.setFileSelected(childBean, isChecked);
                }
                Logger.e(tag, "onCheckedChanged(notifyDataSetChanged)");
                adapter.notifyDataSetChanged();
                activity.updateBottomBar(false);
            }
        }
    }

    class DocLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return buildFileList(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread with the list returned by doInBackground, so the raw result is
            // cast back to the list type buildFileList built.
            applyFileList((List<FileInfoBean>) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The empty view is hidden while loading, so a list that is still loading is not shown
            // as empty.
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        protected List<FileInfoBean> buildFileList(Object... params) {
            // Group order is fixed: the local group named "我" first, if share info exists and has
            // documents, then online users in the order getOnlineUsers returns them.
            List<FileInfoBean> fileList = new ArrayList<>();
            ShareInfoBean shareInfo = activity.getShareInfo();
            if (shareInfo != null) {
                List<FileInfoBean> docList = shareInfo.getFileList(FileUtil.FILE_TYPE.DOC);
                if (docList.size() > 0) {
                    FileInfoBean groupDevice = new FileInfoBean(AppConfig.APP_PACKAGE_NAME, FileUtil.FILE_TYPE.DOC.toString());
                    groupDevice.setName("我");
                    groupDevice.setType(FileUtil.FILE_TYPE.DOC);
                    groupDevice.setChildList(docList);
                    fileList.add(groupDevice);
                }
            }
            List<UserInfoBean> userList = activity.manageCenter.getOnlineUsers();
            for (UserInfoBean user : userList) {
                // Each online user's ip is recorded before the share check, including users who
                // share nothing.
                activity.putUserIp(user.id, user.ip);
                ShareInfoBean shareInfoBean = user.getShareInfoBean();
                if (shareInfoBean == null) {
                    continue;
                }
                List<FileInfoBean> docList = shareInfoBean.getFileList(FileUtil.FILE_TYPE.DOC);
                if (docList.size() > 0) {
                    FileInfoBean groupDevice = new FileInfoBean(user.id, FileUtil.FILE_TYPE.DOC.toString());
                    groupDevice.setName(user.getNickname());
                    groupDevice.setType(FileUtil.FILE_TYPE.DOC);
                    groupDevice.setChildList(docList);
                    fileList.add(groupDevice);
                }
            }
            return fileList;
        }

        protected void applyFileList(List<FileInfoBean> fileList) {
            super.onPostExecute(fileList);
            loadingView.setVisibility(View.GONE);
            adapter.setGroups(fileList);
            // The old open group is collapsed before group 0 is opened. For example, if
            // selectedGroup was 2 from an earlier load, group 2 collapses, group 0 expands and is
            // selected, and selectedGroup becomes 0 so onGroupClick starts from the new state.
            listView.collapseGroup(selectedGroup != -1 ? selectedGroup : 0);
            listView.expandGroup(0);
            listView.setSelectedGroup(0);
            selectedGroup = 0;
        }
    }
}
