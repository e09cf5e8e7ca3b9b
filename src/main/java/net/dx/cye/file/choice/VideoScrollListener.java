/*
 * Reports list scrolling to the image cache of the fragment's activity. Touch scrolling and
 * flinging set the scrolling flag, and returning to idle clears it.
 */
package net.dx.cye.file.choice;

import android.widget.AbsListView;

/**
 * Tells the image cache whether the video list is scrolling.
 */
class VideoScrollListener implements AbsListView.OnScrollListener {

    /** The fragment. */
    final ChoiceFileVideoFragment fragment;

    /**
     * Instantiates a new video scroll listener.
     * 
     * @param fragment the fragment
     */
    VideoScrollListener(ChoiceFileVideoFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only scroll state changes matter here, so per-frame scroll positions are ignored.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The cache is reached through the fragment on every change rather than held here, and any
        // other state value leaves the flag as it was.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                fragment.activity.imageCache.setScrolling(true);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                fragment.activity.imageCache.setScrolling(false);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                fragment.activity.imageCache.setScrolling(true);
                break;
            default:
                break;
        }
    }
}
