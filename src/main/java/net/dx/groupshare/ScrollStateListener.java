package net.dx.groupshare;

import net.dx.views.ScrollViewCustom;

/**
 * 0 is VISIBLE and 8 is GONE. At the top only bottomButton shows, at the bottom only topButton
 * shows, and in the middle neither shows.
 */
class ScrollStateListener implements ScrollViewCustom.OnScrollListener {
    final MainActivity activity;

    ScrollStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReachLeft() {
        this.activity.topButton.setVisibility(8);
        this.activity.bottomButton.setVisibility(0);
    }

    @Override
    public void onNoScroll() {
        this.activity.topButton.setVisibility(8);
        this.activity.bottomButton.setVisibility(8);
    }

    @Override
    public void onReachRight() {
        this.activity.topButton.setVisibility(0);
        this.activity.bottomButton.setVisibility(8);
    }

    @Override
    public void onScrolling() {
    }
}
