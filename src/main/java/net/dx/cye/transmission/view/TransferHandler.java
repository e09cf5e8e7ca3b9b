/*
 * Receives the manager's handler messages, maps msg.what to a TransferEvent by ordinal, and drops
 * every message while the manager is paused.
 */
package net.dx.cye.transmission.view;

import android.os.Message;

import net.dx.cye.transmission.custom.WeakHandler;

class TransferHandler implements WeakHandler.Listener {
    final ShareDataManager manager;

    TransferHandler(ShareDataManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle(Message msg) {
        if (manager.paused) {
            return;
        }
        // A what outside the enum's range throws ArrayIndexOutOfBoundsException; of the five
        // events, only TOAST_MSG acts, showing msg.obj as text.
        switch (ShareDataManager.TransferEvent.values()[msg.what]) {
        case SEND_SUCCESSFUL:

            break;
        case SEND_FAILED:

            break;
        case RECEIVE_SUCCESSFUL:

            break;
        case RECEIVE_FAILED:

            break;
        case TOAST_MSG:
            final String text = (String) msg.obj;
            manager.showToast(text);
            break;
        }
    }

}
