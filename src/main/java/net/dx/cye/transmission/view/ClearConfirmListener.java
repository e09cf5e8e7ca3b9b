/*
 * Confirms clearing the receiver screen. It cancels every download task, clears the client's
 * records and empties the shared list the adapter shows, then refreshes the clear button and
 * closes the dialog.
 */
package net.dx.cye.transmission.view;

import android.content.DialogInterface;

class ClearConfirmListener implements DialogInterface.OnClickListener {
    final ActivityFileReceiver receiver;

    ClearConfirmListener(ActivityFileReceiver activityFileReceiver) {
        this.receiver = activityFileReceiver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        receiver.fileReceiverClient.cancelAllTasks();
        receiver.fileReceiverClient.clearAll();
        receiver.shareList.clear();
        // The adapter gets the now-empty list, so the rows disappear.
        receiver.adapter.setItems(receiver.shareList);
        receiver.updateClearButton();
        dialog.dismiss();
    }
}
