/*
 * Gives an empty body to each TaskListener callback, so a subclass can override only the events it
 * cares about and leave the others as no-ops.
 */
package net.dorrovo.net;

import net.dorrovo.net.ZDMTask.EDownLoadStatus;
import net.dorrovo.net.ZDMTask.EDownloadErrorStatus;

public class EmptyTaskListener implements DownloadManager.TaskListener {

	@Override
    public void onStatusChanged(ZDMTask task, EDownLoadStatus status) {
    }

	@Override
    public void onProgress(ZDMTask task, long doneBytes, long totalBytes) {
    }

	@Override
    public void onPercent(ZDMTask task, float speed) {
    }

	@Override
    public void onError(ZDMTask task, EDownloadErrorStatus errorStatus) {
    }

	@Override
    public void onAdded(ZDMTask task) {
    }

	@Override
    public void onRemoved(ZDMTask task) {
    }

}
