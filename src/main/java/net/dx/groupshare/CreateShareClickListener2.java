/*
 * Opens CreateShareActivity from the top popup: the popup is dismissed first, then MainActivity's
 * home-manage and share-file listeners on the broadcast registry are set to null before the new
 * screen starts; message 5 in MainHandler sets them back to the activity.
 */
package net.dx.groupshare;

import android.content.Intent;
import android.view.View;

import net.dx.cye.homepage.CreateShareActivity;

class CreateShareClickListener2 implements View.OnClickListener {
    final MainActivity activity;

    CreateShareClickListener2(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.popupWindow.dismiss();
        this.activity.broadcastRegistry.setHomeManageListener(null);
        this.activity.broadcastRegistry.setShareFileListener(null);
        Intent intent = new Intent(this.activity.currentActivity, CreateShareActivity.class);
        this.activity.startActivity(intent);
    }
}
