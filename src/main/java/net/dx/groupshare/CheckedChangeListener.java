/*
 * Keeps MainActivity's password field in step with a checkbox: checking it calls
 * HomePageHelper.showPassword on the field, and unchecking it calls hidePassword.
 */
package net.dx.groupshare;

import android.widget.CompoundButton;

import net.dx.cye.homepage.HomePageHelper;

class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    CheckedChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            HomePageHelper.showPassword(this.activity.passwordEdit);
        } else {
            HomePageHelper.hidePassword(this.activity.passwordEdit);
        }
    }
}
