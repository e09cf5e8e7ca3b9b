/*
 * Starts Invite4FreeflowActivity with no extras; the intent uses currentActivity as its context
 * but is launched through MainActivity itself.
 */
package net.dx.groupshare;

import android.content.Intent;
import android.view.View;

import net.dx.cye.myself.Invite4FreeflowActivity;

class InviteClickListener implements View.OnClickListener {
    final MainActivity activity;

    InviteClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.activity.currentActivity, Invite4FreeflowActivity.class);
        this.activity.startActivity(intent);
    }
}
