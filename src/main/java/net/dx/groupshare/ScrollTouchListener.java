/*
 * Calls scrollHelper.onTouchUpdate on each move or up event and returns false, so the event is not
 * consumed and the touched view still handles it.
 */
package net.dx.groupshare;

import android.view.MotionEvent;
import android.view.View;

class ScrollTouchListener implements View.OnTouchListener {
    final MainActivity activity;

    ScrollTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
            this.activity.scrollHelper.onTouchUpdate();
        }
        return false;
    }
}
