/*
 * On click, starts Invite4FreeflowActivity from the dialog's context and then dismisses the
 * dialog; WifiGuideDialog attaches it to its underlined invite text.
 */
package net.dx.cye.homepage;

import android.content.Intent;
import android.view.View;

import net.dx.cye.myself.Invite4FreeflowActivity;

class InviteClickListener implements View.OnClickListener {

    final WifiGuideDialog dialog;

    InviteClickListener(WifiGuideDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(dialog.context, Invite4FreeflowActivity.class);
        dialog.context.startActivity(intent);
        dialog.dismiss();
    }
}
