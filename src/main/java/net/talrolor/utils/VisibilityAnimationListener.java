/*
 * Shows a view when its animation starts and hides it with GONE when it ends; the owner reference
 * is stored but these callbacks do not use it.
 */
package net.talrolor.utils;

import android.view.View;
import android.view.animation.Animation;

class VisibilityAnimationListener implements Animation.AnimationListener {
	final IconFlyAnimator owner;
	private final View view;

	VisibilityAnimationListener(IconFlyAnimator owner, View view) {
		super();
		this.owner = owner;
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
	}
}
