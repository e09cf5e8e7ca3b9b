/*
 * Background poll started by waitForIdle. Every 100 ms it counts running tasks, and when none are
 * running, or after 64 polls (about 6.4 seconds), it sets the owner idle and wakes the waiter.
 */
package net.talrolor.utils;

class IdleWatcher implements Runnable {
	final DownloadManager owner;

	IdleWatcher(DownloadManager mgr) {
		owner = mgr;
	}

	@Override
	public void run() {
		int cycles = 0;
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Logger.error(e);
			}
			int active = 0;
			synchronized (owner.tasks) {
				for (DownloadTask t : owner.tasks) {
					if (t.status == 1)
						active++;
				}
			}
			// cycles is checked before it is incremented, so polls happen at cycles 0 through 63:
			// 64 sleeps in all before the forced wakeup.
			if (active == 0 || cycles == 63) {
				owner.idle = true;
				synchronized (owner.idleLock) {
					owner.idleLock.notify();
				}
				break;
			}
			cycles++;
		} while (true);
	}
}
