/*
 * Shows records on the sending side. It follows the same setup as the receiver screen, but uses a
 * ShareDataSource listener and a sender callback, and it has no clear button. onDestroy removes
 * the upload listener added during setup.
 */
package net.dx.cye.transmission.view;

import net.dorrovo.net.ShareDataManager;
import net.dorrovo.net.ShareDataSource;
import net.dx.cye.transmission.custom.ReceiverRegistrar;

public class ActivityFileSender extends ActivityBaseWrapperTransmission {

    private ShareDataSource fileSenderClient;

    private ShareDataManager shareManager;

    private ShareDataSource.Listener sendListener = new SenderUploadListener(this);

    private ReceiverRegistrar.ReceiverCallback senderListener = new SenderEventReceiver(this);

    @Override
    public void updateNotificationBar() {
        super.updateNotificationBar();

        fileSenderClient = ShareDataSource.getInstance(currentActivity);
        fileSenderClient.addListener(sendListener);
        shareManager = ShareDataManager.getInstance(currentActivity);

        // Runs only after fileSenderClient and shareManager are assigned, because reloadShareList
        // reads both.
        reloadShareList();
        shareReceiver.setCallback(senderListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the upload listener added in updateNotificationBar.
        fileSenderClient.removeListener(sendListener);

    }

    final void reloadShareList() {
        // Only the sending side's records are collected here
        shareList = shareManager.collectShareData(fileSenderClient, null);
        // Takes the full-replace path of updateShareData with the sending-side records.
        updateShareData(0, null, shareList);
    }

}
