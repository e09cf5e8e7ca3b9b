/*
 * Starts voice recording on a long press of the chat's audio button: it restyles that button with
 * the release-to-finish prompt, sets the chart's recording flag and shows the voice popup anchored
 * to the button.
 */
package net.dx.cye.transmission.view;

import android.view.View;

import net.talrolor.utils.Logger;
import net.dx.groupshare.R;

class AudioLongClickListener implements View.OnLongClickListener {
    final ActivityBaseChart chart;

    AudioLongClickListener(ActivityBaseChart chart) {
        this.chart = chart;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean
        onLongClick = true;
        Logger.debug(chart.TAG, "onLongClick ");
        switch (v.getId()) {
        // Returning true consumes the long press, so the view does not also deliver a normal
        // click; any other view id returns false and is left alone.
        case R.id.ay_base_chat_audio:
            chart.audioButton.setText("松手结束录音");
            chart.audioButton.setBackgroundResource(R.drawable.shape_btn_end_audio);
            chart.audioButton.setTextColor(chart.getResources().getColor(R.color.color_text_white));
            chart.recording = true;
            chart.voicePopup.show(chart.audioButton);
            break;
        default:
            onLongClick = false;
            break;
        }
        return onLongClick;
    }
}
