/*
 * Tells the hosting activity's image loader whether the list is moving: a fling or touch scroll
 * turns scrolling on, and reaching idle turns it off. Other states and the per-frame onScroll
 * callback change nothing.
 */
package net.dx.cye.file.shared;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

class SharedFileScrollListener implements OnScrollListener {

	final SharedFileVideoFragment fragment;

	SharedFileScrollListener(SharedFileVideoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			fragment.activity.imageLoader.setScrolling(true);
			break;

		case OnScrollListener.SCROLL_STATE_IDLE:
			fragment.activity.imageLoader.setScrolling(false);
			break;

		default:
			break;
		}
	}

}
