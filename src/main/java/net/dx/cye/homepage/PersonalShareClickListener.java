/*
 * Click listener that asks PersonalShareActivity to show its exit dialog whenever the view is
 * clicked.
 */
package net.dx.cye.homepage;

import android.view.View;

class PersonalShareClickListener implements View.OnClickListener {
	
	final PersonalShareActivity activity;
	
	PersonalShareClickListener(PersonalShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.showExitDialog();
	}
}
