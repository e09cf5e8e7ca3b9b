/*
 * Ties image loading in the other-files list to its scroll state. Touch scrolling and flinging set
 * the activity's imageHelper scrolling flag to true, an idle list sets it to false, and onScroll
 * does nothing.
 */
package net.dx.cye.file.myshared;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * 滚动监听
 *
 */
class MySharedFileOtherScrollListener implements OnScrollListener {
	
	/**
	 * Held only to reach fragment.activity.imageHelper on each state change.
	 */
	final MySharedFileOtherFragment fragment;

	MySharedFileOtherScrollListener(MySharedFileOtherFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			fragment.activity.imageHelper.setScrolling(false); // 正常，恢复ImageLoader线程
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case OnScrollListener.SCROLL_STATE_FLING:
			fragment.activity.imageHelper.setScrolling(true); // 暂停ImageLoader载入图片线程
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
