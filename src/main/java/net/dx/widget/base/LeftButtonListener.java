/*
 * Click handler that calls the activity's onBackPressed. The String setTopBar variants attach it
 * to the left button.
 */
package net.dx.widget.base;

import android.view.View;

class LeftButtonListener implements View.OnClickListener {

	final BaseActivity activity;

	LeftButtonListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBackPressed();
	}
}
