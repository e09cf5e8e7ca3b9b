/*
 * Handles touches on the chat audio button and ignores every other view id. On finger up while
 * recording, it resets the button's text, background and text color, clears the recording flag and
 * stops the voice popup. On move, it passes the touch point to the popup so it can update its
 * cancel state. It always returns false, so the view's own touch handling still runs after this
 * one.
 */
package net.dx.cye.transmission.view;

import android.view.MotionEvent;
import android.view.View;

import net.dx.groupshare.R;
import net.talrolor.utils.Logger;

class AudioTouchListener implements View.OnTouchListener {

    final ActivityBaseChart chart;

    AudioTouchListener(ActivityBaseChart chart) {
        this.chart = chart;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Logger.debug(chart.tag, "onTouch ");
        switch (v.getId()) {
            case R.id.ay_base_chat_audio:
                // MotionEvent.getX and getY are relative to the touched view, so these coordinates
                // are in the button's own frame.
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Logger.info(chart.tag, "ACTION_UP");
                    // A finger-up with no recording in progress leaves the button and popup
                    // untouched.
                    if (chart.recording) {
                        chart.audioButton.setText("按住说话");
                        chart.audioButton.setBackgroundResource(R.drawable.shape_btn_start_audio_selector);
                        chart.audioButton.setTextColor(chart.getResources().getColor(R.color.color_text_blue));
                        chart.recording = false;
                        chart.voicePopup.stop();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Logger.info(chart.tag, "ACTION_DOWN");
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    Logger.info(chart.tag, "ACTION_MOVE");
                    chart.voicePopup.updateCancelState(x, y);
                }

                break;
            default:
                break;
        }


        // Returning false leaves the event unconsumed, so the view's standard click and press
        // handling still gets it.
        return false;
    }
}
