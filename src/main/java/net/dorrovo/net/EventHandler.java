/*
 * Delivers the manager's queued task events on the handler's thread, switching on the negative
 * codes that DownloadManager defines as MSG_STATUS through MSG_CUSTOM. Each case calls every
 * registered listener while holding the listeners lock. Status, added and removed events also keep
 * finishedCount, failedCount and totalCount in step.
 */
package net.dorrovo.net;

import android.os.Handler;
import android.os.Message;

import java.util.Iterator;

import net.dorrovo.net.DownloadManager.TaskListener;
import net.dorrovo.net.ZDMTask.EDownLoadStatus;

class EventHandler extends Handler {

	final DownloadManager mgr;

	EventHandler(DownloadManager mgr) {
		this.mgr = mgr;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Finished and failed statuses each raise their counter before the listeners run.
		case -1: // task status changed
			DownloadManager.TaskEvent te = (DownloadManager.TaskEvent) msg.obj;

			// update finished count
			if (te.status == EDownLoadStatus.STAT_FINISHED)
                mgr.finishedCount++;
            else if (te.status == EDownLoadStatus.STAT_FAILED)
                mgr.failedCount++;

			// notify listeners
			synchronized (mgr.listeners) {
				Iterator<TaskListener> it = mgr.listeners.iterator();
				while (it.hasNext()) {
					TaskListener l = it.next();
					l.onStatusChanged(te.task, te.status);
				}
			}

			// resume next task, if there is any
			if (te.status == EDownLoadStatus.STAT_FINISHED || te.status == EDownLoadStatus.STAT_FAILED || te.status == EDownLoadStatus.STAT_CANCELED || te.status == EDownLoadStatus.STAT_STOPPED) {
				if (te.status == EDownLoadStatus.STAT_CANCELED)
                    mgr.removeTask(te.task);

				mgr.onQueued(null);
			}
			break;
		case -2: // task progress
			te = (DownloadManager.TaskEvent) msg.obj;
			synchronized (mgr.listeners) {
				Iterator<TaskListener> it = mgr.listeners.iterator();
				while (it.hasNext()) {
					TaskListener l = it.next();
					l.onProgress(te.task, te.bytesDone, te.bytesTotal);
				}
			}
			break;
		case -3:
			te = (DownloadManager.TaskEvent) msg.obj;
			synchronized (mgr.listeners) {
				Iterator<TaskListener> it = mgr.listeners.iterator();
				while (it.hasNext()) {
					TaskListener l = it.next();
					l.onPercent(te.task, te.percent);
				}
			}
			break;
		case -4:
			te = (DownloadManager.TaskEvent) msg.obj;
			synchronized (mgr.listeners) {
				Iterator<TaskListener> it = mgr.listeners.iterator();
				while (it.hasNext()) {
					TaskListener l = it.next();
					l.onError(te.task, te.error);
				}
			}
			break;
		case -5: // add task
			mgr.totalCount++;
			te = (DownloadManager.TaskEvent) msg.obj;
			synchronized (mgr.listeners) {
				Iterator<TaskListener> it = mgr.listeners.iterator();
				while (it.hasNext()) {
					TaskListener l = it.next();
					l.onAdded(te.task);
				}
			}
			break;
		case -6: // remove task
			te = (DownloadManager.TaskEvent) msg.obj;

			// update count
			if (te.status == EDownLoadStatus.STAT_FINISHED) {
				if (mgr.finishedCount > 0)
                    mgr.finishedCount--;
			} else if (te.status == EDownLoadStatus.STAT_FAILED) {
                if (mgr.failedCount > 0)
                    mgr.failedCount--;
            }
			if (mgr.totalCount > 0)
                mgr.totalCount--;

			synchronized (mgr.listeners) {
				Iterator<TaskListener> it = mgr.listeners.iterator();
				while (it.hasNext()) {
					TaskListener l = it.next();
					l.onRemoved(te.task);
				}
			}
			break;
		case -7: // custom messages
			mgr.onCustomMessage(msg.arg1, msg.arg2, msg.obj);
			break;
		}
	}

}
