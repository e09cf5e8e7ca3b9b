/*
 * Sets up a file-transfer screen: a swipe list of transfer records whose empty view holds a
 * recommendation grid inside a bottom section. onCreate inflates the layout, looks up the views in
 * initViews, then calls updateNotificationBar, which subclasses override to add their own setup
 * after calling super. updateNotificationBar binds the list adapter and listeners, and creates a
 * ShareListLoader that attaches the grid adapter. That loader is an AsyncTask: it fetches
 * recommended apps through AppApi off the UI thread, then shows or hides the bottom section by
 * whether any apps came back.
 */
package net.dx.cye.transmission.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import net.dx.groupshare.R;
import net.dx.cye.app.AppApi;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.bean.ResultBean;
import net.talrolor.utils.DownloadManager2;
import net.dx.views.DeleteListView;

public class ActivityBaseFileTransmission extends BaseActivity implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    protected DeleteListView listView;

    protected FileListAdapter adapter;

    protected View emptyView;

    protected GridView recommendGrid;

    protected LinearLayout bottomLayout;

    protected ShareListLoader loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there reads from it.
        setContentView(R.layout.activity_file_transmission);
        initViews();
        updateNotificationBar();
    }

    private void initViews() {
        listView = (DeleteListView) findViewById(R.id.ay_tm_detail_listview);
        emptyView = findViewById(R.id.ay_tm_rl_nodata);
        // The grid and the bottom section are looked up inside the empty view, so they appear only
        // while the transfer list has no rows.
        recommendGrid = (GridView) emptyView.findViewById(R.id.ay_tm_bottom_ll_recommendation_gv_content);
        bottomLayout = (LinearLayout) emptyView.findViewById(R.id.ay_tm_bottom_ll);
        listView.setEmptyView(emptyView);
    }

    public void updateNotificationBar() {
        adapter = new TransmissionListAdapter(currentActivity, listView);
        // A new adapter is built and bound on each call, so calling this again replaces the rows
        // the list showed before.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        // Building the loader attaches the grid adapter and click listener at once. While it holds no
        // apps, it loads them.
        loadTask = new ShareListLoader(currentActivity, recommendGrid);
        if (loadTask.isListEmpty()) {
            // An AsyncTask instance can be executed only once; a second call of
            // updateNotificationBar builds a new loader, so it never re-executes an old one.
            loadTask.execute(new Void[0]);
        }
    }

    protected void onDataReady() {
    }

    /**
     * Required by OnScrollListener; scrolling changes nothing here.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The field is typed FileListAdapter, so the cast is checked; other adapter types ignore
        // the tap.
        if (adapter instanceof TransmissionListAdapter) {
            ((TransmissionListAdapter) adapter).openFinishedFile(position);
        }
    }

    /**
     * Raw AsyncTask: doInBackground hands off to loadShareList on a worker thread, and
     * onPostExecute hands the result to showShareList on the UI thread.
     */
    class ShareListLoader extends AsyncTask {
        private ResultBean result = new ResultBean();
        ActivityBaseFileTransmission activity = ActivityBaseFileTransmission.this;
        PkgBundleGridAdapter gridAdapter;
        DownloadManager2 helper;
        /**
         * Field initializers run before the constructor body, so this listener already exists when
         * the constructor sets it on the grid.
         */
        private AdapterView.OnItemClickListener itemClickListener = new FileItemClickListener(this);

        public ShareListLoader(final Context context, GridView gridView) {
            gridAdapter = new PkgBundleGridAdapter(context, gridView);
            gridView.setAdapter(gridAdapter);
            gridView.setOnItemClickListener(itemClickListener);
            helper = DownloadManager2.getInstance(context);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast succeeds because updateNotificationBar calls execute with a Void[]; any
            // other array type would throw ClassCastException here.
            return loadShareList((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            showShareList((ResultBean) object);
        }

        protected ResultBean loadShareList(Void... params) {
            // The network query runs only while the held result has no items; a loader that
            // already holds apps returns them as they are.
            if (result.bundleItems.size() == 0) {
                try {
                    result = AppApi.queryClassApps(1, 4, "CHUANYA_CHUANSHUGUANLI");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        protected void showShareList(ResultBean result) {
            super.onPostExecute(result);
            // For example, zero apps hides the whole bottom section, while four apps show it and
            // fill the grid with them.
            if (result.bundleItems.size() == 0) {
                bottomLayout.setVisibility(View.GONE);
            } else {
                bottomLayout.setVisibility(View.VISIBLE);
                gridAdapter.setItems(result.bundleItems);
            }
        }

        public boolean isListEmpty() {
            return result.bundleItems.size() == 0;
        }
    }

}
