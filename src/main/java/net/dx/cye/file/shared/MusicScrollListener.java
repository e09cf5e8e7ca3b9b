/*
 * Pauses image loading in the fragment's activity while the music list is dragged or flung, and
 * resumes it once scrolling stops.
 */
package net.dx.cye.file.shared;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

class MusicScrollListener implements OnScrollListener {
	final SharedFileMusicFragment fragment;

	MusicScrollListener(SharedFileMusicFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only scroll state changes matter; both fling and touch scrolling set the loader's
		// scrolling flag, and idle clears it.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			this.fragment.activity.imageLoader.setScrolling(false);
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			this.fragment.activity.imageLoader.setScrolling(true);
			break;
		default:
			break;
		}
	}
}
