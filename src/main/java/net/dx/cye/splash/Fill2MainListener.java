/*
 * Dialog click listener that closes the dialog and passes FillInfo2Activity.finishFilling an
 * intent that opens MainActivity instead.
 */
package net.dx.cye.splash;

import android.content.DialogInterface;
import android.content.Intent;

import net.dx.groupshare.MainActivity;

class Fill2MainListener implements DialogInterface.OnClickListener {

	final FillInfo2Activity activity;

	Fill2MainListener(FillInfo2Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		FillInfo2Activity.finishFilling(activity, new Intent(activity.currentActivity, MainActivity.class));
	}
}
