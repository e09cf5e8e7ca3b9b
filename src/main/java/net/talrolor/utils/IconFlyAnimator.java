/*
 * Animates a copy of an ImageView's icon flying from where it sits on screen toward an anchor
 * view. startFly copies the icon into a new ImageView sized by a dimension resource. animateFly
 * then adds a full-size transparent LinearLayout on top of the activity's decor view, places the
 * copy at the source coordinates using margins, and runs a shrink together with two translations.
 * A VisibilityAnimationListener shows the copy when the animation starts and hides it when it
 * ends. The container and flyView fields are replaced on every call.
 */
package net.talrolor.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.dx.groupshare.R;

public class IconFlyAnimator {
	public static final String TAG = IconFlyAnimator.class.getSimpleName();
	private Activity activity;
	private ViewGroup container;
	private ImageView flyView;

	public IconFlyAnimator(Activity activity) {
		this.activity = activity;
	}

	public void startFly(ImageView imageView, final View anchor) {
		// An OutOfMemoryError raised while converting or scaling the bitmap is swallowed, so that
		// call produces no fly animation.
		try {
			final int[] srcPos = new int[2];
			// Window coordinates match the margins applied later inside the overlay, because the
			// overlay fills the decor view.
			imageView.getLocationInWindow(srcPos);

			// create an ImageView
			flyView = new ImageView(activity);
			// set icon bitmap
			Bitmap icon = BitmapUtils.drawableToBitmap(imageView.getDrawable());
			int imgSize = (int) activity.getResources().getDimension(
					R.dimen.wh_item_icon);
			Bitmap bitmap = BitmapUtils.scaleIfValid(icon, imgSize, imgSize);
			flyView.setImageBitmap(bitmap);

			animateFly(flyView, srcPos, anchor);
			icon.recycle();
		} catch (OutOfMemoryError e) {
		}

	}

	private void animateFly(View flyView, int[] srcPos, View anchor) {
		container = null;
		container = createOverlay();
		container.addView(flyView);

		View toAnim = placeView(container, flyView, srcPos);

		int[] dstPos = new int[2];
		anchor.getLocationInWindow(dstPos);

		// Translations are relative to the placed position, so toX lands the view h pixels from
		// the window's left edge: a source at x=300 gives toX = 0 - 300 + 60 = -240.
		final int h = 60;
		// horizontal target is near the left edge, vertical target is the anchor
		int toX = 0 - srcPos[0] + h;
		// Vertical offset to the anchor's top: a source at y=500 and an anchor at y=1200 give toY
		// = 700.
		int toY = dstPos[1] - srcPos[1] ;
		TranslateAnimation anim_horizontal = new TranslateAnimation(0, toX, 0,
				0);
		anim_horizontal.setInterpolator(new LinearInterpolator());
		anim_horizontal.setRepeatCount(0);
		anim_horizontal.setFillAfter(true);

		TranslateAnimation anim_vertical = new TranslateAnimation(0, 0, 0, toY);
		// The vertical move accelerates while the horizontal one stays linear, so the icon follows
		// a curve rather than a straight line.
		anim_vertical.setInterpolator(new AccelerateInterpolator(1.5f));
		anim_vertical.setRepeatCount(0);
		anim_vertical.setFillAfter(true);

		// This constructor scales about pivot (0,0), the view's top-left corner, down to 60% on
		// both axes.
		ScaleAnimation anim_shrink = new ScaleAnimation(1, 0.6f, 1, 0.6f);
		anim_shrink.setRepeatCount(0);
		anim_shrink.setFillAfter(true);

		// Passing false lets each child keep its own interpolator instead of sharing one;
		// setDuration on the set gives all three the same 800 ms, so they run together.
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		set.addAnimation(anim_shrink);
		set.addAnimation(anim_vertical);
		set.addAnimation(anim_horizontal);

		final int duration = 800;
		set.setDuration(duration);
		toAnim.startAnimation(set);
		set.setAnimationListener(new VisibilityAnimationListener(this, flyView));
	}

	private ViewGroup createOverlay() {
		ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
		ViewGroup overlay = new LinearLayout(activity);
		LinearLayout.LayoutParams overlayParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(overlayParams);
		// Every overlay created here gets this same id.
		overlay.setId(Integer.MAX_VALUE);
		overlay.setBackgroundResource(android.R.color.transparent);

		// Added after the decor view's existing children, so the overlay and the fly view draw
		// above the activity content.
		contentView.addView(overlay);
		return overlay;
	}

	private View placeView(ViewGroup owner, View toPlace, int[] startPos) {
		int left = startPos[0];
		int top = startPos[1];
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins inside the full-window overlay reproduce the window position read by
		// getLocationInWindow.
		params.leftMargin = left;
		params.topMargin = top;
		toPlace.setLayoutParams(params);
		return toPlace;
	}
}
