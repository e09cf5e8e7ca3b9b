/*
 * Runs the document scan on a worker thread, then, unless interrupted, marks the fragment's scan
 * state as 2, replaces any queued message 0 with a fresh one, and clears the fragment's scan
 * thread.
 */
package net.dx.cye.file.choice;

import android.os.Message;

import net.talrolor.utils.Logger;

class DocScanFinishTask implements Runnable {

	final ChoiceFileDocFragment fragment;

	DocScanFinishTask(ChoiceFileDocFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.collectDocFiles(fragment.activity);
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		// 标记扫描结束
		fragment.scanState = 2;
		// Pending message 0 is removed first, so the handler receives only one finish notice.
		fragment.handler.removeMessages(0);
		Message msg = fragment.handler.obtainMessage(0);
		fragment.handler.sendMessage(msg);
		
		Logger.d(fragment.tag, "扫描文档结束");
		fragment.scanThread = null;
	}
	
	
}
