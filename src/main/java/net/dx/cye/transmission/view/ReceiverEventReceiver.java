/*
 * Reacts to broadcast events for the receiver screen. The action comes from a serializable
 * EB_Action extra keyed by that enum's simple class name and is logged. Clear_Dl reloads the share
 * list, and every other action changes nothing.
 */
package net.dx.cye.transmission.view;

import android.content.Context;
import android.content.Intent;

import net.dx.cye.transmission.custom.ReceiverRegistrar;
import net.talrolor.utils.Logger;

class ReceiverEventReceiver implements ReceiverRegistrar.ReceiverCallback {
    final ActivityFileReceiver receiver;

    ReceiverEventReceiver(ActivityFileReceiver activityFileReceiver) {
        this.receiver = activityFileReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Senders must include this extra, since switching on a null enum throws
        // NullPointerException.
        EB_Action extra = (EB_Action) intent.getSerializableExtra(EB_Action.class.getSimpleName());
        Logger.c(receiver.tag, "onReceive B_action: " + intent.getAction() + " \\ extra: " + extra);
        switch (extra) {
        case Clear_Dl:
            // 清空下载项目列表
            receiver.reloadShareList();
            break;
        default:
            break;
        }
    }
}
