/*
 * Tells the detail adapter's image fetcher whether the photo grid is scrolling.
 */
package net.dx.cye.file.tashared;

import android.widget.AbsListView;

class TaSharedPhotoDetailScrollListener implements AbsListView.OnScrollListener{
	
	final TaSharedFilePhotoDetailActivity activity;
	
	TaSharedPhotoDetailScrollListener(TaSharedFilePhotoDetailActivity activity){
		this.activity = activity;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Idle (0) clears the flag, and touch scrolling (1) and fling (2) set it. activity.adapter
		// is read on every change, so the adapter must exist before the grid scrolls.
		case 0:
			activity.adapter.imageFetcher.setScrolling(false);
			break;
		case 1:
		case 2:
			activity.adapter.imageFetcher.setScrolling(true);
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	  
	}
	
	
}
