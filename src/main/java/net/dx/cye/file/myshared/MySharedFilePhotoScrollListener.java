/*
 * Switches the activity's imageHelper scrolling flag with the photo list's scroll state: true
 * while the list is touched or flung, and false once it is idle. onScroll is a no-op.
 */
package net.dx.cye.file.myshared;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * 滚动监听
 *
 */
class MySharedFilePhotoScrollListener implements OnScrollListener {
	
	/**
	 * Used only to reach fragment.activity.imageHelper.
	 */
	final MySharedFilePhotoFragment fragment;

	MySharedFilePhotoScrollListener(MySharedFilePhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			fragment.activity.imageHelper.setScrolling(false);
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case OnScrollListener.SCROLL_STATE_FLING:
			fragment.activity.imageHelper.setScrolling(true);
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

}
