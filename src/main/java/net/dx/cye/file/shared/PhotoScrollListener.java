/*
 * Pauses image loading in the fragment's activity while the photo list is dragged or flung, and
 * resumes it when the list comes to rest.
 */
package net.dx.cye.file.shared;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

class PhotoScrollListener implements OnScrollListener {

	final SharedFilePhotoFragment fragment;

	PhotoScrollListener(SharedFilePhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// 滑动结束恢复加载图片
			this.fragment.activity.imageLoader.setScrolling(false);
			break;
		case OnScrollListener.SCROLL_STATE_FLING: // 飞一样的滑动
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // 正在滑动
			this.fragment.activity.imageLoader.setScrolling(true);
			break;
		default:
			break;
		}
	}

}
