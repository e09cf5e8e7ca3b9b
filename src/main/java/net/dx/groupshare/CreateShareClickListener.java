/*
 * Click handler that first sets the broadcast registry's home-manage and share-file listeners to
 * null, then starts CreateShareActivity with the activity's current screen as the intent context.
 */
package net.dx.groupshare;

import android.content.Intent;
import android.view.View;

import net.dx.cye.homepage.CreateShareActivity;

class CreateShareClickListener implements View.OnClickListener {
	final MainActivity activity;

	CreateShareClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.broadcastRegistry.setHomeManageListener(null);
		activity.broadcastRegistry.setShareFileListener(null);
		Intent intent = new Intent(activity.currentActivity, CreateShareActivity.class);
		activity.startActivity(intent);
	}
}
