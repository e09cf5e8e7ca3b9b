/*
 * Tells the hosting activity's image cache whether the app list is moving. A fling or touch scroll
 * sets the cache's scrolling flag, and the idle state clears it.
 */
package net.dx.cye.file.choice;

import android.widget.AbsListView;

class AppScrollListener implements android.widget.AbsListView.OnScrollListener {
    final ChoiceFileAppFragment fragment;

    AppScrollListener(ChoiceFileAppFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Flag changes come only from these scroll-state callbacks. onScroll does nothing.
        switch (scrollState) {
        case SCROLL_STATE_FLING:
         case SCROLL_STATE_TOUCH_SCROLL:
             fragment.activity.imageCache.setScrolling(true);
             break;
         case SCROLL_STATE_IDLE:
             fragment.activity.imageCache.setScrolling(false);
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
