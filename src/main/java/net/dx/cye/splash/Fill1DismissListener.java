/*
 * Dialog click listener for the first fill-info screen; a click only closes the clicked dialog.
 */
package net.dx.cye.splash;

import android.content.DialogInterface;

class Fill1DismissListener implements DialogInterface.OnClickListener {

	final FillInfo1Activity activity;

	Fill1DismissListener(FillInfo1Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
