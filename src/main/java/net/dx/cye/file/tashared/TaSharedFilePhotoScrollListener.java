/*
 * Tells the activity's image loader whether the photo-folder list is scrolling.
 */
package net.dx.cye.file.tashared;

import android.widget.AbsListView;

class TaSharedFilePhotoScrollListener implements AbsListView.OnScrollListener {

	final TaSharedFilePhotoFragment fragment;

	TaSharedFilePhotoScrollListener(TaSharedFilePhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// State 0 is idle, and 1 (touch scroll) and 2 (fling) both count as scrolling; any other
		// value is ignored.
		case 0:
			fragment.activity.imageLoader.setScrolling(false);
			break;
		case 1:
		case 2:
			fragment.activity.imageLoader.setScrolling(true);
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

}
