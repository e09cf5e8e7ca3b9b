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
        // Action 1 is ACTION_UP and action 2 is ACTION_MOVE.
        if (event.getAction() == 1 || event.getAction() == 2) {
            this.activity.scrollHelper.onTouchUpdate();
        }
        // Returning false leaves the event to the view, so scrolling still works.
        return false;
    }
}
