/*
 * Closes the emoticon panel and its dot row whenever the chat text field gains focus; losing
 * focus, and focus changes on any other view, leave the panel as it is.
 */
package net.dx.cye.transmission.view;

import android.view.View;

import net.talrolor.utils.Logger;
import net.dx.groupshare.R;

class InputFocusListener implements View.OnFocusChangeListener {
    final ActivityBaseChart chart;

    InputFocusListener(ActivityBaseChart chart) {
        this.chart = chart;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
        case R.id.ay_base_chat_input:
            Logger.debug(chart.TAG, "onFocusChange");
            if (hasFocus) {
                chart.emoticonPanel.setVisibility(View.GONE);
                chart.dotContainer.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }
    }

}
