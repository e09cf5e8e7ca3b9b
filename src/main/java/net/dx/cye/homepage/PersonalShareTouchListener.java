/*
 * Touch listener that asks the activity's scroll view to check its position on each move or lift.
 * It returns false, so the touch still reaches the view.
 */
package net.dx.cye.homepage;

import android.view.MotionEvent;
import android.view.View;

class PersonalShareTouchListener implements View.OnTouchListener {
	
	final PersonalShareActivity activity;
	
	PersonalShareTouchListener(PersonalShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
			activity.scrollView.checkScrollPosition();
		}
		return false;
	}
}
