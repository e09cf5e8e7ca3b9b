/*
 * Click handler that delegates to the owning MainActivity's login method; it holds no state beyond
 * that activity.
 */
package net.dx.groupshare;

import android.view.View;

class MainActivityLoginClickListener implements View.OnClickListener {
    final MainActivity activity;

    MainActivityLoginClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.login();
    }
}
