/*
 * Keeps the activity's image cache told whether the photo list is moving. Fling and touch scroll
 * set scrolling to true, and idle sets it to false.
 */
package net.dx.cye.file.choice;

import android.widget.AbsListView;

class PhotoScrollListener implements AbsListView.OnScrollListener {

	final ChoiceFilePhotoFragment fragment;
	
	PhotoScrollListener(ChoiceFilePhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Any other scroll state value leaves the cache flag unchanged, since the switch has no
		// default.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			fragment.activity.imageCache.setScrolling(false);
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			fragment.activity.imageCache.setScrolling(true);
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			fragment.activity.imageCache.setScrolling(true);
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
