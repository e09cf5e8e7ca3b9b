/*
 * Page that shows videos shared by online users in a grid, one cell per video. A background task
 * collects every online user's shared videos into one flat list and records each user in the
 * activity's user map. It then sets the invite button's visibility and passes the list to the
 * adapter. Loading and empty views toggle around the task, and the bottom bar follows this page's
 * state only while it is current. Tapping a cell toggles its check box and reports the new state
 * to the activity's selectFile.
 */
package net.dx.cye.file.tashared;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ViewHolder;

/**
 * 他人共享视频页面
 */
public class TaSharedFileVideoFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    TaSharedFileActivity activity;

    private View rootView;

    private GridView gridView;
    private View emptyView;
    private TextView emptyHintView;
    private View loadingView;

    private TaSharedFileAdapter adapter;

    private Button inviteButton;//邀请按钮

    private List<FileInfoBean> fileList;//文件列表

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (TaSharedFileActivity) getActivity();
        Logger.e(tag, "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tashared_file_video, container, false);

        gridView = (GridView) rootView.findViewById(R.id.ft_tashared_file_video_gv_data);
        emptyView = rootView.findViewById(R.id.ft_tashared_file_video_empty);
        emptyHintView = (TextView) emptyView.findViewById(R.id.ft_tashared_file_empty_tv_hint);
        emptyHintView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.listview_empty_video, 0, 0);
        emptyHintView.setText("没有发现共享视频");
        loadingView = rootView.findViewById(R.id.ft_tashared_file_video_loading);
        inviteButton = (Button) emptyView.findViewById(R.id.ft_tashared_file_empty_btn_invite);

        inviteButton.setOnClickListener(this);
        // The grid shows emptyView on its own whenever the adapter has no items.
        gridView.setEmptyView(emptyView);
        gridView.setOnItemClickListener(this);
        //注册gridview滚动监听器
        adapter = new TaSharedFileVideoAdapter(activity);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new TaSharedFileVideoScrollListener(this));

        // Starts the first load once the views it toggles are in place.
        refresh(true);

        return rootView;
    }

    public void refresh(boolean isNewThread) {
        if (isNewThread) {//在后台线程重新加载列表数据
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                // executeOnExecutor exists only from API 11; older devices use execute().
                new LoadVideosTask().executeOnExecutor(FileUtils.threadPool);
            } else {
                new LoadVideosTask().execute();
            }
        } else {
            // Redraws from the current fileList without reloading.
            adapter.notifyDataSetChanged();
            updateEmptyState(false);
        }
    }

    /**
     * LoadVideosTask - 加载数据
     */
    class LoadVideosTask extends AsyncTask<Object, Object, Integer> {
        private List<FileInfoBean> loadedList;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateEmptyState(true);
            // Hidden by hand so the empty hint stays out of view while loading.
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            return loadVideos(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        /**
         * 加载文件列表
         */
        protected Integer loadVideos(Object... params) {
            //如果用户不存在,隐藏邀请按钮
            loadedList = new ArrayList<FileInfoBean>();

            // Runs on a background thread; each user is recorded in the activity's map, which the
            // adapter reads for nicknames and remote paths.
            List<UserInfoBean> userList = activity.manageCenter.getOnlineUsers();//用户集合
            for (UserInfoBean userInfoBean : userList) {
                activity.putUserInfo(userInfoBean.id, userInfoBean);

                ShareInfoBean sharedInfoBean = userInfoBean.getShareInfoBean();//用户共享信息
                if (sharedInfoBean != null) {
                    List<FileInfoBean> childList = sharedInfoBean.getFileList(FileUtil.FILE_TYPE.VIDEO);
                    // Unlike the photo page, videos are not grouped: two users with 3 and 2 videos
                    // give 5 cells, in user order.
                    loadedList.addAll(childList);
                }
            }

            // VISIBLE when at least one user is online, GONE otherwise; it is applied to the
            // invite button in showResult.
            return userList.size() > 0 ? View.VISIBLE : View.GONE;
        }

        protected void showResult(Integer result) {
            super.onPostExecute(result);

            inviteButton.setVisibility(result);
            loadingView.setVisibility(View.GONE);
            // Assigned on the UI thread after loading, so the adapter and updateEmptyState always
            // see a complete list.
            fileList = loadedList;
            adapter.setItems(fileList);
            updateEmptyState(false);
        }
    }

    /**
     * 更新底部栏显示状态
     */
    private void updateEmptyState(boolean isShow) {
        // Only acts while the activity's currentPage is 2, so a load on a hidden page leaves the
        // bottom bar alone.
        if (activity.currentPage == 2) {
            if (isShow) {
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Toggling first means the new checked state, not the old one, is passed to selectFile.
        holder.checkBox.toggle();

        FileInfoBean fileInfo = adapter.getItem(position);
        // The holder's iconView is passed along with the item and the new checked state.
        activity.selectFile(fileInfo, holder.iconView, holder.checkBox.isChecked());
    }
}
