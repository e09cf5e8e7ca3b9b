/*
 * Lists the device's videos in a grid and lets the user check them one at a time for the hosting
 * ChoiceFileActivity. On view creation, VideoLoadTask reads the VIDEO files already in the share
 * info into fileList and into the activity's videoCount and baseVideoCount. It then queries the
 * media store for videos not in that list, and hands the result to the adapter on the UI thread. A
 * tap toggles the cell's checkbox and reports it through activity.onFileChecked, with a 100-video
 * cap in share mode.
 */
package net.dx.cye.file.choice;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseFragment;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.FileUtil.FILE_TYPE;
import net.talrolor.utils.FileUtil.FILE_TYPE_MIME;
import net.talrolor.utils.Logger;

public class ChoiceFileVideoFragment extends BaseFragment implements OnItemClickListener {

    private View rootView;
    ChoiceFileActivity activity;
    private GridView gridView;
    private TextView emptyView;
    private View loadingView;
    private FileBaseAdapter adapter;
    /**
     * Videos already in the share info, set by loadVideoList on the background thread. queryVideos
     * reads it, so it must be assigned first.
     */
    private List<FileInfoBean> fileList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ChoiceFileActivity) getActivity();
        Logger.e(tag, "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_choice_file_video, container, false);

        gridView = (GridView) rootView.findViewById(R.id.ft_choice_file_video_gv_data);
        emptyView = (TextView) rootView.findViewById(R.id.ft_choice_file_video_empty);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.listview_empty_video, 0, 0);
        loadingView = rootView.findViewById(R.id.ft_choice_file_video_loading);
        if (activity.shareMode) {
            emptyView.setText("未搜索到可共享的视频！");
        }
        gridView.setEmptyView(emptyView);
        gridView.setOnItemClickListener(this);
        adapter = new VideoFileAdapter(activity);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new VideoScrollListener(this));

        loadVideos();

        return rootView;
    }

    private void loadVideos() {
        // executeOnExecutor is only available from API 11. Older devices use execute(), and newer
        // ones use FileUtils.threadPool.
        if (Build.VERSION.SDK_INT > 10) {
            new VideoLoadTask().executeOnExecutor(FileUtils.threadPool);
        } else {
            new VideoLoadTask().execute();
        }
    }

    class VideoLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return loadVideoList(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showVideoList((List<FileInfoBean>) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        /**
         * Runs off the UI thread. Both counters start at the number of videos already shared, and
         * then the query excludes those videos.
         */
        protected List<FileInfoBean> loadVideoList(Object[] params) {
            fileList = activity.getShareInfo().getFileList(FILE_TYPE.VIDEO);
            activity.videoCount = fileList.size();
            activity.baseVideoCount = activity.videoCount;
            List<FileInfoBean> result = queryVideos(activity);
            return result;
        }

        /**
         * This parameter hides the field of the same name; it holds the query result, not the
         * shared list.
         */
        protected void showVideoList(List<FileInfoBean> fileList) {
            super.onPostExecute(fileList);
            loadingView.setVisibility(View.GONE);
            adapter.setItems(fileList);
        }
    }

    /**
     * Reads every video row in the media store's default order, with no size filter and no bucket
     * or time data. It skips entries already in fileList and returns an empty list on a null
     * cursor.
     */
    public List<FileInfoBean> queryVideos(Context context) {
        List<FileInfoBean> result = new ArrayList<FileInfoBean>();
        final String orderBy = MediaStore.Video.Media.DEFAULT_SORT_ORDER;
        Cursor cursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, null, null, null, orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String data = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.DATA));
                String filename = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns.DISPLAY_NAME));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(Video.VideoColumns.SIZE));

                FileInfoBean fileInfo = new FileInfoBean(AppConfig.APP_PACKAGE_NAME, data);
                fileInfo.setFilePath(data);
                fileInfo.setName(filename);
                fileInfo.setSize(size);
                fileInfo.setType(FILE_TYPE.VIDEO);
                fileInfo.setMime(FILE_TYPE_MIME.VIDEO);
                if (!fileList.contains(fileInfo))
                    result.add(fileInfo);
            }
            cursor.close();
            return result;
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (activity.shareMode) {
            boolean shared = holder.checkBox.isChecked();
            int nextVideoCount = shared ? activity.videoCount - 1 : activity.videoCount + 1;
            if (nextVideoCount <= 100) {
                // The box is toggled before onFileChecked, so the holder passed in already shows
                // the new state.
                holder.checkBox.toggle();
                FileInfoBean fileInfo = adapter.getItem(position);
                activity.onFileChecked(fileInfo, holder);
                Logger.e(tag, "onItemClick() sharedCount = " + activity.videoCount);
            } else {
                activity.showLimitToast("视频", 100);
            }
        } else {
            holder.checkBox.toggle();
            FileInfoBean fileInfo = adapter.getItem(position);
            activity.onFileChecked(fileInfo, holder);
        }
    }

    /**
     * delete reloads from the media store, while otherwise the adapter redraws from the current
     * selection.
     */
    public void refresh(boolean delete) {
        if (delete) {
            loadVideos();
        } else {
            adapter.notifyDataSetChanged();
        }
    }
}
