/*
 * Shows the arrow toward the side that can still be scrolled. At the right edge only the left
 * arrow shows, at the left edge only the right arrow, and neither when there is nothing to scroll.
 * Scrolling itself changes nothing.
 */
package net.dx.cye.homepage;

import android.view.View;

import net.dx.views.ScrollViewCustom;

class PersonalShareScrollListener implements ScrollViewCustom.OnScrollListener {
	
	final PersonalShareActivity activity;
	
	PersonalShareScrollListener(PersonalShareActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReachRight() {
		activity.rightArrowImage.setVisibility(View.GONE);
		activity.leftArrowImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onNoScroll() {
		activity.rightArrowImage.setVisibility(View.GONE);
		activity.leftArrowImage.setVisibility(View.GONE);
	}

	@Override
	public void onReachLeft() {
		activity.rightArrowImage.setVisibility(View.VISIBLE);
		activity.leftArrowImage.setVisibility(View.GONE);
	}

	@Override
	public void onScrolling() {
		
	}
}
