/*
 * Reacts to broadcast events for the sender screen. The action comes from a serializable EB_Action
 * extra keyed by that enum's simple class name and is logged. Clear_Ul reloads the share list, and
 * every other action changes nothing.
 */
package net.dx.cye.transmission.view;

import android.content.Context;
import android.content.Intent;

import net.dx.cye.transmission.custom.ReceiverRegistrar;
import net.talrolor.utils.Logger;

class SenderEventReceiver implements ReceiverRegistrar.ReceiverCallback {
    final ActivityFileSender sender;

    SenderEventReceiver(ActivityFileSender activityFileSender) {
        this.sender = activityFileSender;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Senders must include this extra, since switching on a null enum throws
        // NullPointerException.
        EB_Action extra = (EB_Action) intent.getSerializableExtra(EB_Action.class.getSimpleName());
        Logger.c(sender.tag, "onReceive B_action: " + intent.getAction() + " \\ extra: " + extra);
        switch (extra) {
        case Clear_Ul:
            // 清空上传项目列表
            sender.reloadShareList();
            break;
        default:
            break;
        }
    }
}
