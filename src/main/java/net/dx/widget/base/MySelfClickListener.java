/*
 * Click handler that starts MySelfActivity through the activity's startIntent, using
 * currentActivity as the Intent's context. The String setTopBar variants attach it to the picture.
 */
package net.dx.widget.base;

import android.content.Intent;
import android.view.View;

import net.dx.cye.myself.MySelfActivity;

class MySelfClickListener implements View.OnClickListener {

	final BaseActivity activity;

	MySelfClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity.currentActivity,
				MySelfActivity.class);
		activity.startIntent(intent);
	}
}
