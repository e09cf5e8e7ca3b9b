/*
 * Opens the file-receiver screen when tapped, then detaches the activity's transmission listener
 * from its transmission client.
 */
package net.dx.cye.homepage;

import android.content.Intent;
import android.view.View;

import net.dx.cye.transmission.view.ActivityFileReceiver;

class ReceiveFileClickListener implements View.OnClickListener {

    final PersonalShareActivity activity;

    ReceiveFileClickListener(PersonalShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity.context, ActivityFileReceiver.class);
        // The result comes back to the activity's onActivityResult tagged 107, distinct from the
        // 108 used for the multi-chart screen.
        activity.startActivityForResult(intent, 107);

        activity.transmissionClient.removeListener(activity.transmissionListener);
    }
}
