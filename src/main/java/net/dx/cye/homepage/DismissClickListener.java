/*
 * Closes the WifiGuideDialog it was given when the view it is attached to is clicked.
 */
package net.dx.cye.homepage;

import android.view.View;

class DismissClickListener implements View.OnClickListener {

    final WifiGuideDialog dialog;

    DismissClickListener(WifiGuideDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        dialog.dismiss();
    }
}
