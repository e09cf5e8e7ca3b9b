/*
 * Fetches one page of recommended apps on a background thread, then on the main thread hands the
 * items to the activity's pkgAdapter and shows the footer grid only when the page is not empty;
 * otherwise the grid stays hidden.
 */
package net.dx.groupshare;

import android.os.AsyncTask;
import android.view.View;

import net.dx.cye.app.AppApi;
import net.dx.cye.bean.ResultBean;

/**
 * 首页底部的推荐应用：从应用服务器取一页，有应用时才显示
 */
class FootGridLoader extends AsyncTask<Void, Void, ResultBean> {
    final MainActivity activity;

    FootGridLoader(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ResultBean doInBackground(Void... params) {
        return AppApi.queryNoDecodeApps(1, 4, "CHUANYA_SHOUYE");
    }

    @Override
    protected void onPostExecute(ResultBean result) {
        if (result.bundleItems.size() > 0) {
            activity.pkgAdapter.setItems(result.bundleItems);
            activity.footView.findViewById(R.id.footview_gridview_ll).setVisibility(View.VISIBLE);
        }
    }
}
