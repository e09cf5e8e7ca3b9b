/*
 * Opens ActivityFileReceiver for a result under request code 107, then hides the file-receiver
 * badge through the activity's badge helper.
 */
package net.dx.groupshare;

import android.content.Intent;
import android.view.View;

import net.dx.cye.transmission.view.ActivityFileReceiver;

class FileReceiverClickListener implements View.OnClickListener {
	final MainActivity activity;

	FileReceiverClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity.currentActivity, ActivityFileReceiver.class);
		activity.startActivityForResult(intent, 107);

		activity.badgeHelper.hide(activity.fileReceiverBadge);
	}
}
