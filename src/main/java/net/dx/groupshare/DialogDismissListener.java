/*
 * Sets MainActivity.pendingDialog to null once the dialog it is attached to is dismissed, so the
 * activity no longer holds the closed dialog.
 */
package net.dx.groupshare;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener {
    final MainActivity activity;

    DialogDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.activity.pendingDialog = null;
    }
}
