/*
 * When the share popup closes, restores the title's normal background, resets appHelper and sets
 * MainActivity.popupWindow to null so the field no longer refers to the closed window.
 */
package net.dx.groupshare;

import android.widget.PopupWindow;

class PopupDismissListener implements PopupWindow.OnDismissListener {
    final MainActivity activity;

    PopupDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        this.activity.centerText.setBackgroundResource(R.drawable.shape_top_btn_center_bg_normal);
        this.activity.appHelper.reset();
        this.activity.popupWindow = null;
    }
}
