/*
 * Dialog button handler that only closes the dialog, leaving the receiver's list and tasks
 * untouched.
 */
package net.dx.cye.transmission.view;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final ActivityFileReceiver receiver;

    DismissClickListener(ActivityFileReceiver activityFileReceiver) {
        this.receiver = activityFileReceiver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
