/*
 * Positive-button handler for the dialog warning that switching shares will interrupt transfers:
 * it joins the chosen share through MainActivity.joinShare, using the item and view captured when
 * the dialog was built, then dismisses the dialog.
 */
package net.dx.groupshare;

import android.content.DialogInterface;
import android.view.View;

import net.dx.cye.bean.HomeScanResultBean;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	private final View view;
    final ShareItemClickListener parent;
	private final HomeScanResultBean item;

    ConfirmClickListener(ShareItemClickListener parent,
			HomeScanResultBean item, View view) {
        this.parent = parent;
		this.item = item;
		this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.parent.activity.joinShare(this.item, this.view);
        dialog.dismiss();
    }
}
