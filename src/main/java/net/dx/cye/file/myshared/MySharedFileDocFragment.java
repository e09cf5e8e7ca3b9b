/*
 * Shows the local user's shared documents in a list, following the same load, refresh and
 * selection flow as the app tab but on tab index 4. It reuses the other-files layout and
 * MySharedFileOtherAdapter, asks the share info for DOC entries, and sets no scroll listener.
 * loadFiles(true) reloads through LoadTask in the background, loadFiles(false) only redraws, and
 * item clicks toggle the check box and go to the activity's onItemSelected.
 */
package net.dx.cye.file.myshared;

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
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;

/**
 * The Class MySharedFileDocFragment.
 */
public class MySharedFileDocFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /** The root view. */
    private View rootView;
    /** The list view. */
    private ListView listView;
    /** The empty view. */
    private View emptyView;
    /** The loading view. */
    private View loadingView;
    /** The hint view. */
    private TextView hintView;
    /** The share button. */
    private Button shareButton;

    /** The activity. */
    private MySharedFileActivity activity;
    /** The adapter. */
    private MySharedFileBaseAdapter adapter;

    /** The file list. */
    private List<FileInfoBean> fileList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be MySharedFileActivity; it is stored before onCreateView hands it to the
        // adapter.
        activity = (MySharedFileActivity) getActivity();
        Logger.e(tag, "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_myshared_file_other, container, false);
        listView = (ListView) rootView.findViewById(R.id.ft_myshared_file_other_lv_data);

        emptyView = rootView.findViewById(R.id.ft_myshared_file_other_empty);
        hintView = (TextView) emptyView.findViewById(R.id.ft_myshared_file_empty_tv_hint);
        hintView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.listview_empty_doc, 0, 0);
        hintView.setText("您还没有共享文档哦");
        loadingView = rootView.findViewById(R.id.ft_myshared_file_other_loading);
        shareButton = (Button) emptyView.findViewById(R.id.ft_myshared_file_empty_btn_share);
        shareButton.setOnClickListener(this);
        // The list shows emptyView whenever the adapter is empty.
        listView.setEmptyView(emptyView);

        adapter = new MySharedFileOtherAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Each view creation starts a fresh background load.
        loadFiles(true);
        return rootView;
    }

    /**
     * Reloads the shared documents, or only refreshes the list when false.
     */
    public void loadFiles(boolean deleted) {
        if (deleted) {
            // Above API 10 the shared FileUtils.threadPool runs the task; older versions use
            // execute().
            if (android.os.Build.VERSION.SDK_INT > 10) {
                new LoadTask().executeOnExecutor(FileUtils.threadPool);
            } else {
                new LoadTask().execute();
            }
        } else {
            // Requires onCreateView to have run, since the adapter is created there; fileList is
            // not reloaded.
            adapter.notifyDataSetChanged();
            updateEmptyState(false);
        }
    }

    /**
     * Update empty state.
     * 
     * @param loading the loading
     */
    private void updateEmptyState(boolean loading) {
        // Acts only while the documents tab (4) is current: the bar is hidden during loading,
        // shown for a non-empty list, and hidden for a null or empty one.
        if (activity.currentPage == 4) {
            if (loading) {
                activity.setBottomBarVisibility(View.GONE);
            } else if (fileList != null && fileList.size() > 0) {
                activity.setBottomBarVisibility(View.VISIBLE);
            } else {
                activity.setBottomBarVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 共享文件
            case R.id.ft_myshared_file_empty_btn_share:
                activity.openFileChooser();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Toggled before onItemSelected, which reads the check box to decide between adding and
        // removing the file.
        holder.checkBox.toggle();
        FileInfoBean fileItem = adapter.getItem(position);
        activity.onItemSelected(fileItem, holder);
    }

    /**
     * Loads the shared documents in the background.
     */
    class LoadTask extends AsyncTask<Object, Object, List<FileInfoBean>> {

        @Override
        protected List<FileInfoBean> doInBackground(Object... params) {
            return loadFileList(params);
        }

        @Override
        protected void onPostExecute(List<FileInfoBean> result) {
            showFiles(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On the main thread before the load, the bar and empty view are hidden and the
            // loading view is shown.
            updateEmptyState(true);
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        /**
         * Load file list.
         * 
         * @param params the params
         * @return the list
         */
        protected List<FileInfoBean> loadFileList(Object... params) {
            List<FileInfoBean> list = new ArrayList<FileInfoBean>();
            // A null share info gives an empty list, so the empty view appears once loading ends.
            ShareInfoBean shareInfo = activity.getShareInfo();
            if (null != shareInfo) {
                list.addAll(shareInfo.getFileList(FileUtil.FILE_TYPE.DOC));
            }
            return list;
        }

        /**
         * Show files.
         * 
         * @param result the result
         */
        protected void showFiles(List<FileInfoBean> result) {
            super.onPostExecute(result);
            loadingView.setVisibility(View.GONE);
            // fileList keeps the result for later bar updates, and the adapter receives the same
            // list.
            fileList = result;
            adapter.setItems(fileList);
            updateEmptyState(false);
        }
    }
}
