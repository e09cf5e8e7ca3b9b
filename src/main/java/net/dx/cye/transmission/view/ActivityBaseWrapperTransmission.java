/*
 * Adds shared-transfer data on top of the file list screen. After the base setup it creates a
 * ReceiverRegistrar, registers it under the action string "EB_Action", and unregisters it in
 * onDestroy. updateShareData either refreshes a single row or replaces every row and then calls
 * the onShareListChanged hook.
 */
package net.dx.cye.transmission.view;

import android.content.IntentFilter;

import java.util.List;

import net.dx.cye.bean.ShareData;
import net.dx.cye.transmission.custom.ReceiverRegistrar;

public abstract class ActivityBaseWrapperTransmission extends ActivityBaseFileTransmission {
    public List<ShareData> shareList;
    public ReceiverRegistrar shareReceiver;

    @Override
    public void updateNotificationBar() {
        super.updateNotificationBar();
        shareReceiver = new ReceiverRegistrar(this);
        // getSimpleName gives "EB_Action", so the filter matches intents whose action is that
        // string.
        IntentFilter filter = new IntentFilter(EB_Action.class.getSimpleName());
        shareReceiver.register(filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shareReceiver.unregister();
    }

    public <T> void updateShareData(int eventCode, ShareData target, List<ShareData> result) {
        // A non-null target refreshes only that record's row; a null target replaces the whole
        // list with result and then notifies the hook.
        if (target != null) {
            if (adapter instanceof TransmissionListAdapter) {
                ((TransmissionListAdapter) adapter).refreshItem(target);
            }
        } else {
            adapter.setItems(result);
            onShareListChanged(result);
        }
    }

    public <T> void onShareListChanged(List<ShareData> result) {
    }

}
