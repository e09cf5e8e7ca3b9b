/*
 * Listens to a list's scroll state for a fragment and passes it on to the activity's imageHelper:
 * moving lists report scrolling as true, and lists at rest report it as false.
 */
package net.dx.cye.file.myshared;

import android.widget.AbsListView;

class AppFragmentScrollListener implements AbsListView.OnScrollListener {
	final MySharedFileAppFragment fragment;

	AppFragmentScrollListener(MySharedFileAppFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fling and touch scroll share one case, so both count as scrolling. Only
		// SCROLL_STATE_IDLE turns the flag back off.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			fragment.activity.imageHelper.setScrolling(false);
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			fragment.activity.imageHelper.setScrolling(true);
			break;
		}
	}
}
