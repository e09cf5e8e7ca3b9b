/*
 * Global-layout callback that stores the top bar's measured height in prefs under sp_top_height,
 * using the activity's topLayout and prefs fields.
 */
package net.dx.widget.base;

import android.view.ViewTreeObserver;

import net.talrolor.utils.Logger;

class TopLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final BaseActivity activity;

	TopLayoutListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		int savedHeight = activity.prefs.getTopHeight();
		// Acts only while prefs.getTopHeight() returns 0. The listener stays registered, so this
		// check runs on every layout pass.
		if (savedHeight == 0) {
			int topHeight = activity.topLayout.getMeasuredHeight();
			Logger.error(activity.tag, "initTopLayout() topHeight = " + topHeight);
			activity.prefs.putInt("sp_top_height", topHeight);
		}
	}
}
