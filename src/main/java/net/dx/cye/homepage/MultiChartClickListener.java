/*
 * Opens the multi-chart screen when the bound view is tapped, logging the tap under the activity's
 * tag first.
 */
package net.dx.cye.homepage;

import android.content.Intent;
import android.view.View;

import net.dx.cye.transmission.view.ActivityMultiChart;
import net.talrolor.utils.Logger;

class MultiChartClickListener implements View.OnClickListener {

    final PersonalShareActivity activity;

    MultiChartClickListener(PersonalShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // 点击动态广播
        Logger.d(activity.tag, "点击动态广播");
        Intent intent = new Intent(activity.context, ActivityMultiChart.class);
        // Request code 108 marks this launch when its result returns to the activity's
        // onActivityResult.
        activity.startActivityForResult(intent, 108);
    }
}
