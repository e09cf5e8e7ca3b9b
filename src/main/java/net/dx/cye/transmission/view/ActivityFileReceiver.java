/*
 * Shows records on the receiving side of transfers. After the shared setup it sets a top bar whose
 * right button clears the records, and it adds a task listener to the ShareDownloadManager
 * instance. It also loads the receiving records and sets the callback for the receiver registered
 * by the parent. reloadShareList collects the records, pushes them to the list and shows the clear
 * button only when records exist. showClearDialog asks before clearing, and onDestroy removes the
 * task listener.
 */
package net.dx.cye.transmission.view;

import android.view.View;

import net.dx.groupshare.R;
import net.dx.cye.transmission.custom.ReceiverRegistrar;
import net.dorrovo.net.DownloadManager;
import net.dorrovo.net.ShareDataManager;
import net.dorrovo.net.ShareDownloadManager;
import net.dx.views.dialog.AlertDialogBuilder;

public class ActivityFileReceiver extends ActivityBaseWrapperTransmission {

    ShareDownloadManager fileReceiverClient;

    ShareDataManager shareManager;

    private DownloadManager.TaskListener receiveListener = new ReceiverTaskListener(this);

    private ReceiverRegistrar.ReceiverCallback receiverListener = new ReceiverEventReceiver(this);

    private View.OnClickListener clearClickListener = new ReceiverClickListener(this);

    @Override
    public void updateNotificationBar() {
        super.updateNotificationBar();
        setTopBar("文件传输", "清除");
        // rightButton is read only after setTopBar, which is given the label for this clear
        // action.
        rightButton.setOnClickListener(clearClickListener);

        fileReceiverClient = ShareDownloadManager.getInstance(currentActivity);
        fileReceiverClient.addListener(receiveListener);

        shareManager = ShareDataManager.getInstance(currentActivity);
        // reloadShareList reads both fileReceiverClient and shareManager, so it must come after
        // both are assigned.
        reloadShareList();
        // shareReceiver was created and registered by the parent's updateNotificationBar, so it is
        // non-null by this point.
        shareReceiver.setCallback(receiverListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added during setup, so download task events stop reaching this
        // activity once it is destroyed.
        fileReceiverClient.removeListener(receiveListener);
    }

    final void reloadShareList() {
        // Only the receiving side's records are collected here
        shareList = shareManager.collectShareData(null, fileReceiverClient);
        // A null target takes the full-replace path in updateShareData, so every row is rebuilt
        // from shareList.
        updateShareData(0, null, shareList);
        // Runs after every reload, so the clear button always reflects the list just loaded.
        updateClearButton();
    }

    final void showClearDialog() {
        AlertDialogBuilder alert = new AlertDialogBuilder(this);
        alert.setTitle("提示");
        alert.setMessage("确定清除全部传输记录？");
        alert.setNegativeButton(R.string.cancel, new DismissClickListener(this));
        alert.setPositiveButton(R.string.ok, new ClearConfirmListener(this));
        alert.create().show();
    }

    final void updateClearButton() {
        // For example, zero records hides the clear button and three records show it.
        if (shareList.size() == 0)
            rightButton.setVisibility(View.GONE);
        else
            rightButton.setVisibility(View.VISIBLE);
    }
}
