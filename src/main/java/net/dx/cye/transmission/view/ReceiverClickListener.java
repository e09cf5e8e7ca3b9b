/*
 * Click handler for the receiver screen. Only the top-right button is handled, and it opens the
 * clear-list dialog; taps on any other view do nothing.
 */
package net.dx.cye.transmission.view;

import android.view.View;

import net.dx.groupshare.R;

class ReceiverClickListener implements View.OnClickListener{
    final ActivityFileReceiver receiver;

    ReceiverClickListener(ActivityFileReceiver activityFileReceiver) {
        this.receiver = activityFileReceiver;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.comm_top_btn_right:// 清空数据
            receiver.showClearDialog();
            break;
        default:
            break;
        }
    }
}
