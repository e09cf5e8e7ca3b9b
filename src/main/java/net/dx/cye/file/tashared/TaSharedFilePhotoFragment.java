/*
 * Page that lists photos shared by online users, one row per user who shares at least one photo. A
 * background task rebuilds the list from the activity's online users and stores each user in the
 * activity's user map for the adapters. It then sets the invite button's visibility and hands the
 * rows to the adapter. Loading and empty views toggle around the task. The bottom bar is shown
 * only while this page is current and has rows, and tapping a row opens that user's photo detail.
 */
package net.dx.cye.file.tashared;

import android.os.AsyncTask;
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
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;
import net.dx.cye.file.FileUtils;

/**
 * 他人共享图片页面
 */
public class TaSharedFilePhotoFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    TaSharedFileActivity activity;

    private View rootView;

    private ListView listView;
    private View emptyView;
    private TextView emptyHintView;
    private View loadingView;

    private TaSharedFileAdapter adapter;

    private Button inviteButton;//邀请按钮

    private List<FileInfoBean> fileList;//文件列表

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be attached to a TaSharedFileActivity, since every later step goes
        // through this field.
        activity = (TaSharedFileActivity) getActivity();
        Logger.e(tag, "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tashared_file_other, container, false);

        listView = (ListView) rootView.findViewById(R.id.ft_tashared_file_other_lv_data);
        emptyView = rootView.findViewById(R.id.ft_tashared_file_other_empty);
        emptyHintView = (TextView) emptyView.findViewById(R.id.ft_tashared_file_empty_tv_hint);
        emptyHintView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.listview_empty_photo, 0, 0);
        emptyHintView.setText("没有发现共享图片");
        loadingView = rootView.findViewById(R.id.ft_tashared_file_other_loading);
        inviteButton = (Button) emptyView.findViewById(R.id.ft_tashared_file_empty_btn_invite);

        inviteButton.setOnClickListener(this);
        // The ListView shows emptyView on its own whenever the adapter holds no items.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        //注册listview滚动监听器
        adapter = new TaSharedFilePhotoAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new TaSharedFilePhotoScrollListener(this));

        // Starts the first load as soon as the views exist, so onPreExecute can use loadingView
        // and emptyView.
        refresh(true);

        return rootView;
    }

    public void refresh(boolean isNewThread) {
        if (isNewThread) {//在后台线程重新加载列表数据
            // executeOnExecutor exists only from API 11, so older devices fall back to execute().
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                new LoadPhotosTask().executeOnExecutor(FileUtils.threadPool);
            } else {
                new LoadPhotosTask().execute();
            }
        } else {
            // Redraws from the current fileList without reloading, for example after a selection
            // changes.
            adapter.notifyDataSetChanged();
            updateEmptyState(false);
        }
    }

    /**
     * LoadPhotosTask - 加载数据
     */
    class LoadPhotosTask extends AsyncTask<Object, Object, Integer> {
        private List<FileInfoBean> loadedList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Passing true hides the bottom bar while loading.
            updateEmptyState(true);
            // The empty view is hidden by hand, so the empty hint does not flash while the list is
            // still empty during loading.
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            return loadPhotos(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        /**
         * 加载文件列表
         */
        protected Integer loadPhotos(Object... params) {
            //如果用户不存在,隐藏邀请按钮
            loadedList = new ArrayList<FileInfoBean>();

            // This runs on a background thread. It reads the online users and writes them into the
            // activity's user map, which getUserNickname and getDisplayPath read later.
            List<UserInfoBean> userList = activity.manageCenter.getOnlineUsers();
            for (UserInfoBean userInfoBean : userList) {
                activity.putUserInfo(userInfoBean.id, userInfoBean);

                ShareInfoBean sharedInfoBean = userInfoBean.getShareInfoBean();
                if (sharedInfoBean != null) {
                    List<FileInfoBean> childList = sharedInfoBean.getFileList(FileUtil.FILE_TYPE.PHOTO);
                    // Users whose share info is missing, or who share no photos, get no row.
                    if (childList.size() > 0) {
                        FileInfoBean fileInfo = new FileInfoBean(userInfoBean.id, FileUtil.FILE_TYPE.PHOTO.toString());
                        fileInfo.setName(userInfoBean.getNickname());
                        fileInfo.setType(FileUtil.FILE_TYPE.PHOTO);
                        // The first photo's path serves as the row's cover, and the row's size
                        // holds the photo count rather than a byte size. For example, 5 photos
                        // give a size of 5.
                        fileInfo.setFilePath(childList.get(0).getFilePath());
                        fileInfo.setSize(childList.size());
                        fileInfo.setChildList(childList);
                        loadedList.add(fileInfo);
                    }
                }
            }

            // The result is a View visibility constant: VISIBLE if any user is online, even one
            // who shares nothing, and GONE when nobody is online.
            return userList.size() > 0 ? View.VISIBLE : View.GONE;
        }

        protected void showResult(Integer result) {
            super.onPostExecute(result);

            inviteButton.setVisibility(result);
            loadingView.setVisibility(View.GONE);
            // The list is replaced on the UI thread only, so the adapter never sees a list that is
            // still being built.
            fileList = loadedList;
            adapter.setItems(fileList);
            updateEmptyState(false);
        }
    }

    /**
     * 更新底部栏显示状态
     */
    private void updateEmptyState(boolean isShow) {
        // Only acts while the activity's currentPage is 3, so a load on a hidden page leaves the
        // bottom bar alone.
        if (activity.currentPage == 3) {
            if (isShow) {
                activity.setBottomBarVisibility(View.GONE);
            } else {
                // Once loading ends, the bar shows only when there are rows; a null or empty list
                // keeps it hidden.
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileInfoBean fileInfo = adapter.getItem(position);
        // The adapter holds one row per user, so the row's remote id is what the detail screen
        // receives.
        activity.openPhotoDetail(fileInfo.getRemoteId());
    }
}
