package net.dx.cye.app;

import android.widget.AbsListView;

/**
 * Asks for the next page whenever the list shows its last row.
 */
class AppListScrollListener implements AbsListView.OnScrollListener {

	final AppListActivity activity;

	AppListScrollListener(AppListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			activity.loadNextPage();
		}
	}

}
