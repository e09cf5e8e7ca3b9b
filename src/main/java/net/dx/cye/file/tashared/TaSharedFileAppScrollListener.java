/*
 * Reports the list's scroll state to the activity's image loader: it sets scrolling true during a
 * finger drag or a fling and false once the list comes to rest.
 */
package net.dx.cye.file.tashared;

import android.widget.AbsListView;

/**
 * APK加载图片的OnScrollListener
 */
class TaSharedFileAppScrollListener implements AbsListView.OnScrollListener {

    final TaSharedFileAppFragment fragment;

    TaSharedFileAppScrollListener(TaSharedFileAppFragment pFragment) {
        this.fragment = pFragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                fragment.activity.imageLoader.setScrolling(false);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:     //手指滑动
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:            //惯性滑动
                fragment.activity.imageLoader.setScrolling(true);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
