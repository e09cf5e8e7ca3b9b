package net.dx.groupshare;

import android.view.View;

import net.dx.views.ScrollViewCustom;

/**
 * At the top only bottomButton shows, at the bottom only topButton shows, and in the middle
 * neither shows.
 */
class ScrollStateListener implements ScrollViewCustom.OnScrollListener {
    final MainActivity activity;

    ScrollStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReachLeft() {
        this.activity.topButton.setVisibility(View.GONE);
        this.activity.bottomButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNoScroll() {
        this.activity.topButton.setVisibility(View.GONE);
        this.activity.bottomButton.setVisibility(View.GONE);
    }

    @Override
    public void onReachRight() {
        this.activity.topButton.setVisibility(View.VISIBLE);
        this.activity.bottomButton.setVisibility(View.GONE);
    }

    @Override
    public void onScrolling() {
    }
}
