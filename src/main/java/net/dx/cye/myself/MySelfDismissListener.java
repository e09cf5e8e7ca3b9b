/*
 * Click handler that closes the AlertDialog stored as the clicked view's tag. The view's tag must
 * be that dialog, or the cast fails.
 */
package net.dx.cye.myself;

import android.app.AlertDialog;
import android.view.View;

/*package private*/ class MySelfDismissListener implements View.OnClickListener {
	final MySelfActivity mySelfActivity;

	/*package private*/ MySelfDismissListener(MySelfActivity mySelfActivity) {
		this.mySelfActivity = mySelfActivity;
	}

	@Override
	public void onClick(View v) {
		AlertDialog alertDialog = (AlertDialog) v.getTag();
		alertDialog.dismiss();
	}
}
