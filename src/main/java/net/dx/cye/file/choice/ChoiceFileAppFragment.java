/*
 * Shows the user-installed apps as a selectable grid tab inside ChoiceFileActivity. A background
 * task reads the apps already in the share info and seeds the activity's appCount and baseAppCount
 * from them. It then builds grid items, leaving out this app, a portal package and the
 * already-shared entries. Taps toggle a row and report it to the activity, with a 100-app cap in
 * share mode. refresh(true) reloads the list, and refresh(false) only redraws it.
 */
package net.dx.cye.file.choice;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.talrolor.utils.FileUtil.FILE_TYPE;
import net.talrolor.utils.FileUtil.FILE_TYPE_MIME;
import net.talrolor.utils.Logger;
import net.talrolor.utils.ZPackageHelper;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ViewHolder;
import net.dx.groupshare.R;
import net.dx.widget.base.BaseFragment;
import net.dx.cye.bean.FileInfoBean;

public class ChoiceFileAppFragment extends BaseFragment implements
                AdapterView.OnItemClickListener {
    ChoiceFileActivity activity;
    private ZPackageHelper packageHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a ChoiceFileActivity. The cast fails otherwise.
        activity = (ChoiceFileActivity) getActivity();
        packageHelper = ZPackageHelper.getInstance(activity);
        Logger.e(tag, "onCreate()");
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_choice_file_app,
                        container, false);

        gridView = (GridView) rootView.findViewById(R.id.ft_choice_file_app_gv_data);
        emptyView = (TextView) rootView.findViewById(R.id.ft_choice_file_app_empty);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.listview_empty_app, 0, 0);
        loadingView = rootView.findViewById(R.id.ft_choice_file_app_loading);

        adapter = new FileAppAdapter(activity);

        if (activity.shareMode) {
            emptyView.setText("未搜索到可共享的应用！");
        }

        gridView.setEmptyView(emptyView);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new AppScrollListener(this));

        loadApps();
        return rootView;
    }

    private AppLoadTask loadTask;

    /**
     * Any earlier task is cancelled so that only the newest load posts its result to the adapter.
     */
    private void loadApps() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new AppLoadTask();
        // Above API 10, the task runs on the shared FileUtils thread pool. Older versions use the
        // default execute.
        if (Build.VERSION.SDK_INT > 10) {
            loadTask.executeOnExecutor(FileUtils.threadPool);
        } else {
            loadTask.execute();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling means onPostExecute is not run for this task once its views are gone.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroyView();
    }

    class AppLoadTask extends AsyncTask<Object, Object, List<FileInfoBean>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<FileInfoBean> doInBackground(Object... params) {
            // Runs on a worker thread and writes the activity's counters. Later selections in
            // share mode are counted on top of this baseline.
            installedFiles = activity.getShareInfo().getFileList(FILE_TYPE.APP);
            activity.appCount = installedFiles.size();
            activity.baseAppCount = activity.appCount;
            List<ApplicationInfo> apps = packageHelper.getUserApplications();
            return buildAppItems(apps);
        }

        @Override
        protected void onPostExecute(List<FileInfoBean> result) {
            super.onPostExecute(result);

            loadingView.setVisibility(View.GONE);

            adapter.setItems(result);
        }
    }

    private FileBaseAdapter adapter;
    private TextView emptyView;
    private View loadingView;
    private GridView gridView;

    private List<FileInfoBean> installedFiles;
    /**
     * Must run after installedFiles is set. The item id is the package name in share mode and the
     * APK path otherwise. Items already in installedFiles are skipped using FileInfoBean's equals.
     */
    public List<FileInfoBean> buildAppItems(List<ApplicationInfo> apps) {
        // 过滤自身及门户应用
        String filterApps = activity.getPackageName() + ",net.dx.captiveportal";
        List<String> filterList = Arrays.asList(filterApps.split(","));
        PackageManager pm = activity.getPackageManager();

        List<FileInfoBean> appItems = new ArrayList<>();
        for (ApplicationInfo app : apps) {
            if (filterList.contains(app.packageName)) {
                continue;
            }
            String apkPath = app.sourceDir;
            FileInfoBean item = new FileInfoBean(AppConfig.APP_PACKAGE_NAME,
                            activity.shareMode ? app.packageName : apkPath);
            item.setFilePath(apkPath);
            item.setSize(new File(apkPath).length());
            item.setName(app.loadLabel(pm).toString());
            item.setType(FILE_TYPE.APP);
            item.setMime(FILE_TYPE_MIME.APP);

            if (!installedFiles.contains(item)) {
                appItems.add(item);
            }
        }
        return appItems;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ViewHolder holder = (ViewHolder) view.getTag();

        if (activity.shareMode) {
            // Unchecking a row counts -1 and checking counts +1. For example, with appCount 100,
            // checking a new app gives 101, so the toast appears and the box stays unchanged.
            int delta = holder.checkBox.isChecked() ? -1 : 1;
            if ((activity.appCount + delta) <= 100) {
                holder.checkBox.toggle();
                FileInfoBean fileHolder = adapter.getItem(position);
                activity.onFileChecked(fileHolder, holder);
                Logger.e(tag, "onItemClick() sharedCount = " + activity.appCount);
            } else {
                activity.showLimitToast("应用", 100);
            }
        } else {
            // Outside share mode there is no cap.
            holder.checkBox.toggle();
            FileInfoBean fileHolder = adapter.getItem(position);
            activity.onFileChecked(fileHolder, holder);
        }
    }

    /**
     * true restarts the background load. false only redraws rows from the current items.
     */
    public void refresh(boolean loadData) {
        if (loadData) {
            loadApps();
        } else {
            adapter.notifyDataSetChanged();
        }
    }
}
