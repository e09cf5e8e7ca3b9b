/*
 * Negative-button handler for the switch-share confirmation dialog built by
 * ShareItemClickListener; it only dismisses the dialog and leaves the current share as it is.
 */
package net.dx.groupshare;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ShareItemClickListener parent;

    CancelClickListener(ShareItemClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
