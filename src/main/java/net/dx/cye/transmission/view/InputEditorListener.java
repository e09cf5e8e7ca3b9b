/*
 * Logs editor actions on the chat input and handles none of them; returning false leaves each
 * action to the text view's default handling.
 */
package net.dx.cye.transmission.view;

import android.view.KeyEvent;
import android.widget.TextView;

import net.talrolor.utils.Logger;

class InputEditorListener implements TextView.OnEditorActionListener {
    final ActivityBaseChart chart;

    InputEditorListener(ActivityBaseChart chart) {
        this.chart = chart;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Logger.debug(chart.TAG, "onEditorAction");
        return false;
    }

}
