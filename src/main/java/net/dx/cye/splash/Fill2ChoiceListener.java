/*
 * Dialog click listener that closes the dialog and passes FillInfo2Activity.finishFilling an
 * intent for ChoiceFileActivity.
 */
package net.dx.cye.splash;

import android.content.DialogInterface;
import android.content.Intent;

import net.dx.groupshare.R;
import net.dx.cye.file.choice.ChoiceFileActivity;

class Fill2ChoiceListener implements DialogInterface.OnClickListener {

	final FillInfo2Activity activity;

	Fill2ChoiceListener(FillInfo2Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		// The extras set the bottom-right button text resource, open page 0 and flag that the
		// picker was opened from the fill-info flow.
		Intent intent = new Intent(
				activity.currentActivity, ChoiceFileActivity.class);
		intent.putExtra(
				"key_bottom_right_button_resid",
				R.string.add_shared);
		intent.putExtra("key_current_page", 0);

		intent.putExtra(
				"key_from_fillinfo", true);

		FillInfo2Activity.finishFilling(activity, intent);
	}
}
