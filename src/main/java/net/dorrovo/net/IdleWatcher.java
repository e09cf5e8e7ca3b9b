/*
 * Ends a waitForIdle call from its own thread: every 100 ms it counts downloading tasks, then
 * marks the manager idle and notifies idleLock.
 */
package net.dorrovo.net;

import net.dorrovo.net.ZDMTask.EDownLoadStatus;
import net.talrolor.utils.Logger;

class IdleWatcher implements Runnable {
	final DownloadManager mgr;

	IdleWatcher(DownloadManager mgr) {
		this.mgr = mgr;
	}

	@Override
	public void run() {
		int cnt = 0;
		boolean isloop = true;
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Logger.error(e);
			}

			int ncnt = 0;
			synchronized (mgr.tasks) { // check running tasks every 100ms
				for (ZDMTask t : mgr.tasks) {
					if (t.status == EDownLoadStatus.STAT_DOWNLOADING) {
	                    ncnt++;
	                }
				}
			}

			// cnt grows only on busy polls and is compared before it grows, so the limit trips on
			// the 64th busy poll, about 6.4 seconds in.
			if (ncnt == 0 || cnt++ == 63) {
				mgr.idle = true;
				synchronized (mgr.idleLock) {
					mgr.idleLock.notify(); // determine manager is to idle
				}
				isloop = false;
			}
		} while (isloop);
	}

}
