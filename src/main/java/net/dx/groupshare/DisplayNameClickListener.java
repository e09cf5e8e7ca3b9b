/*
 * Dialog button handler that restores the top bar title to the current share name, falling back to
 * MainActivity.defaultName when that name is empty, then dismisses the dialog.
 */
package net.dx.groupshare;

import android.content.DialogInterface;

import net.talrolor.utils.StringUtil;

class DisplayNameClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DisplayNameClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.centerText.setText(StringUtil.isEmpty(this.activity.getCurrentShareName()) ? this.activity.defaultName : this.activity.getCurrentShareName());
        dialog.dismiss();
    }
}
