/*
 * Keeps a list of threads and lets a caller block until the list becomes empty. The list's own
 * monitor guards every access. removeThread and clearThreads call notify on it when it empties,
 * and awaitEmpty waits on it.
 */
package net.talrolor.utils;

import java.util.ArrayList;
import java.util.List;

class ThreadTracker {
	private List<Thread> threads = new ArrayList<Thread>();
	private Object lock = new Object();

	public ThreadTracker() {
	}

	void addThread(Thread thread) {
		synchronized (threads) {
			threads.add(thread);
		}
	}

	void removeThread(Thread thread) {
		synchronized (threads) {
			threads.remove(thread);
			if (threads.size() == 0) {
				synchronized (lock) {
					// notify wakes a single thread waiting in awaitEmpty; other waiters stay
					// blocked until another notify.
					threads.notify();
				}
			}
		}
	}

	public void awaitEmpty() {
		synchronized (threads) {
			// The loop re-checks the size after each wakeup, so a notify that arrives while
			// threads were added again keeps the caller waiting.
			while (threads.size() > 0) {
				try {
					threads.wait();
				} catch (InterruptedException e) {
					Logger.error(e);
					// The interrupt flag is restored and the method returns, even if threads are
					// still listed.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public  void clearThreads () {
		synchronized (threads) {
			threads.clear();
			synchronized (lock) {
				threads.notify();
			}
		}
	}
	
	/**
	 * Returns a copy, so the caller can iterate while threads are added or removed.
	 */
	public List<Thread> getThreads() {
		List<Thread> list = new ArrayList<Thread>();
		synchronized (threads) {
			list.addAll(threads);
		}

		return list;
	}
}
