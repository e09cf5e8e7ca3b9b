/*
 * Pauses and resumes thumbnail loading as the app list scrolls: the host fragment's activity image
 * loader is marked as scrolling during a fling or touch scroll, and marked idle when the list
 * stops.
 */
package net.dx.cye.file.shared;

import android.widget.AbsListView;

class AppScrollListener implements AbsListView.OnScrollListener {

	final SharedFileAppFragment fragment;

	AppScrollListener(SharedFileAppFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(scrollState){
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				fragment.activity.imageLoader.setScrolling(false);
  				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				fragment.activity.imageLoader.setScrolling(true);
				break;
		}
	}

	/**
	 * Scroll position is not used; only the state changes above affect loading.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

}
