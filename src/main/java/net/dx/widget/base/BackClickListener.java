/*
 * Click handler that calls the activity's onBackPressed. The resource-id setTopBar variants attach
 * it to the left button.
 */
package net.dx.widget.base;

import android.view.View;

class BackClickListener implements View.OnClickListener {

	final BaseActivity activity;

	BackClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBackPressed();
	}
}
