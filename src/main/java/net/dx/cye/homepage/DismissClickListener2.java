/*
 * Dialog button listener that dismisses its dialog and does nothing else.
 */
package net.dx.cye.homepage;

import android.content.DialogInterface;

class DismissClickListener2 implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
