/*
 * Download-error listener that reports each error to the activity. It asks the activity to notify
 * the user only when the transfer total has grown since the last report.
 */
package net.dx.cye.homepage;

import net.dorrovo.net.EmptyTaskListener;
import net.dorrovo.net.ZDMTask;

class TaskErrorListener extends EmptyTaskListener {
	
	final PersonalShareActivity activity;
	
	TaskErrorListener(PersonalShareActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onError(ZDMTask task, ZDMTask.EDownloadErrorStatus status) {
		super.onError(task, status);
		boolean mark = false;
		// Example: with shareCount 3 and totalCount 5, the mark is set and 5 is stored, so a later
		// error at 5 is not marked.
		if(activity.transmissionClient.totalCount > activity.shareCount) {
			//传输总量增加时才标记需要通知用户
			mark = true;
			activity.shareCount = activity.transmissionClient.totalCount;
		}
		activity.reportTransferFailure(mark);
	}
}
