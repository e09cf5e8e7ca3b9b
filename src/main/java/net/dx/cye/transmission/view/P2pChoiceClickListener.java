/*
 * Opens the file picker from the p2p chat, labelling its bottom-right button with the send string
 * and starting on page 0.
 */
package net.dx.cye.transmission.view;

import android.content.Intent;
import android.view.View;

import net.dx.groupshare.R;
import net.dx.cye.file.choice.ChoiceFileActivity;

class P2pChoiceClickListener implements View.OnClickListener {
    final ActivityP2pChart chart;

    P2pChoiceClickListener(ActivityP2pChart activityP2pChart) {
        this.chart = activityP2pChart;
    }

    @Override
    public void onClick(View arg0) {
        Intent intent = new Intent(chart.currentActivity, ChoiceFileActivity.class);
        intent.putExtra("key_bottom_right_button_resid", R.string.send);
        intent.putExtra("key_current_page", 0);
        // 104: 选择文件的请求码
        chart.startIntentForResult(intent, 104);
    }
}
