/*
 * Delivers the TaskMessage objects that DownloadManager posts to its listeners on this Handler's
 * thread. It dispatches on the what-codes -1 to -7 matching DownloadManager's MSG constants. Each
 * listener loop holds the listeners lock so that addListener and removeListener calls wait until
 * the loop is done. After a finished-download message it also calls back into the manager's
 * scheduler.
 */
package net.talrolor.utils;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
	final DownloadManager owner;

	MessageHandler(DownloadManager owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case -1: { // MSG_PART
			DownloadManager.TaskMessage taskMessage = (DownloadManager.TaskMessage) msg.obj;
			synchronized (owner.listeners) {
				for (TaskListener l : owner.listeners) {
					l.onStatusChanged(taskMessage.task, taskMessage.partIndex);
				}
			}
		}
			break;
		case -2: // MSG_PROGRESS
			// The variable declared here is reused by the later cases because a switch body is one
			// scope.
			DownloadManager.TaskMessage taskMessage = (DownloadManager.TaskMessage) msg.obj;
			synchronized (owner.listeners) {
				for (TaskListener l : owner.listeners) {
					l.onProgressChanged(taskMessage.task, taskMessage.bytesDone, taskMessage.bytesTotal);
				}				
			}
			break;
		case -3: // MSG_SPEED
			taskMessage = (DownloadManager.TaskMessage) msg.obj;
			synchronized (owner.listeners) {
				for (TaskListener l : owner.listeners) {
					l.onSpeedChanged(taskMessage.task, taskMessage.speed);
				}
			}
			break;
			
		case -4: // MSG_STATE
			taskMessage = (DownloadManager.TaskMessage) msg.obj;
			synchronized (owner.listeners) {
				for (TaskListener l : owner.listeners)
					l.onDownloadFinished(taskMessage.task, taskMessage.state);
			}
			// Runs the scheduler after listeners have seen the final state, so the next waiting
			// task starts.
			owner.onTaskAdded(null);
			break;
			
		case -5: // MSG_COMPLETE
			taskMessage = (DownloadManager.TaskMessage) msg.obj;
			synchronized (owner.listeners) {
				for (TaskListener l : owner.listeners)
					l.onTaskPaused(taskMessage.task);
			}
			break;
			
		case -6: // MSG_DROP
			taskMessage = (DownloadManager.TaskMessage) msg.obj;
			synchronized (owner.listeners) {
				for (TaskListener l : owner.listeners)
					l.onTaskRemoved(taskMessage.task);
			}
			break;
			
		case -7: // MSG_CUSTOM
			// Only this case carries arg1 and arg2, taken from postCustom or left 0 by
			// postMessage.
			owner.onCustomMessage(msg.arg1,  msg.arg2, msg.obj);
		}
	}
}
