/*
 * Download listener that reacts only to errors: after the base handling it compares
 * downloadStats.failedCount with lastFailCount, and if the count grew it records the new value and
 * passes isAdd true to updateDownloadFailures, otherwise false. Example: last 2, now 3 gives true;
 * a second report at 3 gives false.
 */
package net.dx.groupshare;

import net.dorrovo.net.EmptyTaskListener;
import net.dorrovo.net.ZDMTask;

class DownloadStatusListener extends EmptyTaskListener {
    final MainActivity activity;

    DownloadStatusListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(ZDMTask task, ZDMTask.EDownloadErrorStatus status) {
        super.onError(task, status);
        boolean isAdd = false;
        if (this.activity.downloadStats.failedCount > this.activity.lastFailCount) {
            isAdd = true;
            this.activity.lastFailCount = this.activity.downloadStats.failedCount;
        }
        MainActivity.updateDownloadFailures(this.activity, isAdd);
    }
}
