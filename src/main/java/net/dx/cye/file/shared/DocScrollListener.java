/*
 * Couples thumbnail loading to the document list's scroll state: the fragment's activity image
 * loader is told scrolling has started on a fling or touch scroll, and told it has stopped when
 * the list goes idle.
 */
package net.dx.cye.file.shared;

import android.widget.AbsListView;

class DocScrollListener implements AbsListView.OnScrollListener {

	final SharedFileDocFragment fragment;

	DocScrollListener(SharedFileDocFragment fragment) {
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

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

}
