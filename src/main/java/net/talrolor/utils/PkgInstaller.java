/*
 * Singleton install queue. addTask and addTasks skip duplicates and store requests in a shared
 * list that is locked on itself. An InstallThread started in the constructor waits on queueLock
 * and takes requests one at a time. For each request, installTask parses the archive, posts a
 * start message to InstallHandler, blocks on installLock until notifyVerified, then posts a verify
 * message. Status codes 0 queued, 1 installing, 2 installed and 3 failed pass through
 * updateStatus. updateStatus copies them into a PkgBundleItem and posts a status message for each
 * change.
 */
package net.talrolor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import net.dx.cye.bean.PkgBundleItem;
import net.talrolor.utils.ZPackageInstaller.InstallRequest;

class PkgInstaller {
	static final String TAG = "ZPkgInstaller";
	private static PkgInstaller instance = null;
	DownloadManager2 helper;
	Context appContext;
	PackageManager packageManager;
	private boolean systemApp = false;
	private List<ZPackageInstaller.InstallRequest> tasks = new ArrayList<ZPackageInstaller.InstallRequest>();
	/**
	 * queueLock is only for waking the worker when tasks arrive or quit is requested; the tasks
	 * list is its own lock for its contents.
	 */
	private Object queueLock = new Object();
	/**
	 * Pairs installTask's wait with notifyVerified, so the worker handles one install at a time.
	 */
	private Object installLock = new Object();
	boolean quit = false;
	private final int MSG_START = -1;
	private final int MSG_VERIFY = -2;
	private final int MSG_STATUS = -3;
	private ZPackageHelper packageHelper;

	/**
	 * With no Looper argument, Handler binds to the looper of the thread that builds PkgInstaller
	 * and throws if that thread has none, so the first getInstance(Context) must run on a looper
	 * thread.
	 */
	private Handler handler = new InstallHandler(this);

	private PkgInstaller(Context context) {
		helper = DownloadManager2.getInstance(context);
		appContext = context.getApplicationContext();
		packageManager = context.getPackageManager();
		systemApp = isSystemApp(context);
		Log.info(TAG, "isSystemApp = " + systemApp);

		packageHelper = ZPackageHelper.getInstance(context);

		// The worker starts before the constructor returns; the caller is then held for 100 ms,
		// and an interrupt only ends that pause early.
		new InstallThread(this).start();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {

		}
	}

	final void updateStatus(InstallRequest request, int kind) {
		request.kind = kind;
		// save status and notify state changed
		Log.info(TAG, request.path + " -> " + request.kind);
		if (request.item != null && request.item instanceof PkgBundleItem) {
			PkgBundleItem xitem = (PkgBundleItem) request.item;
			xitem.install_status = kind;
			// For kind 2 the item is registered as installed, announced by broadcast, set to
			// status 2, and pointed at the installed package's source directory.
			if (kind == 2) {
				// installed
				PackageRegistry.getInstance().setPackageState(true, xitem.appPkg);
				helper.sendInstalledBroadcast(appContext,
						"net.dengxian.action.APP_INSTALLED", xitem.appId);

				// change status as INSTALLED so user can launch it
				xitem.status = 2;
				xitem.path = packageHelper.getSourceDir(xitem.appPkg);
				Log.info(TAG, "marked item " + xitem.appName + " INSTALLED");
			} else if (kind == 3) {
				// install failed
				if (request.packageInfo == null) {
					// package file could not be parsed, download again
					xitem.progress = 0;
					xitem.status = 0;
					Log.info(TAG, "marked item " + xitem.appName + " NEEDS_DOWNLOAD");
				} else {
					// downloaded but cannot install
					xitem.status = 1;
					Log.info(TAG, "marked item " + xitem.appName + " NEEDS_INSTALL");
				}
			}
		}

		// Every status change, including 0 and 1, reaches InstallHandler, which broadcasts it.
		handler.obtainMessage(MSG_STATUS, request).sendToTarget();
	}

	private boolean isSystemApp(Context context) {
		boolean isSystemApp = false;
		ApplicationInfo ai = context.getApplicationInfo();
		isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		if (!isSystemApp) {
			isSystemApp = (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
		}
		return isSystemApp;
	}

	protected synchronized static PkgInstaller getInstance(Context context) {
		if (instance == null)
			instance = new PkgInstaller(context);
		return instance;
	}

	/**
	 * Returns null, after logging an error, when no getInstance(Context) call has created the
	 * instance yet or quit has cleared it.
	 */
	protected static PkgInstaller getInstance() {
		if (instance == null) {
			Log.error(TAG, "must initInstaller first!");
		}
		return instance;
	}

	private InstallRequest pollTask() {
		synchronized (tasks) {
			InstallRequest task = null;
			// Removing index 0 makes the queue first-in, first-out.
			if (tasks.size() > 0) {
				task = tasks.remove(0);
			}
			return task;
		}
	}

	final void runTaskLoop() {
		while (!quit) {
			Log.info(TAG, "waiting for new task...");
			try {
				// Emptiness is checked while holding queueLock, and the add methods notify under
				// the same lock, so a task added after the check can only notify once the worker
				// is waiting; a spurious wake just polls null and loops.
				synchronized (queueLock) {
					boolean empty;
					synchronized (tasks) {
						empty = tasks.isEmpty();
					}
					if (empty && !quit) {
						queueLock.wait();
					}
				}
			} catch (Exception e) {

			}

			// Drains the queue; a null from pollTask sends the worker back to the outer wait.
			while (!quit) {
				InstallRequest task = pollTask();
				if (task != null) {
					installTask(task);
				} else {
					// no more task, to next outer loop
					break;
				}
			}
		}
		Log.info(TAG, "quit.");
		// Clearing the instance lets a later getInstance(Context) build a new installer and worker
		// thread.
		instance = null;
	}

	private void installTask(final InstallRequest task) {
		Log.info(TAG, "start install " + task.path);
		// flag as installing
		updateStatus(task, 1);

		// Parses the archive without installing it; flags 0 requests only the basic package info.
		task.packageInfo = packageManager.getPackageArchiveInfo(task.path, 0);
		// deal with an invalid request
		if (task.packageInfo == null) {
			Log.error(TAG, "apk invalid!");
			task.name = "Invalid package file";
			updateStatus(task, 3);
			return;
		}
		task.packageName = task.packageInfo.packageName;
		task.versionCode = task.packageInfo.versionCode;

		Log.info(TAG, "pkg = " + task.packageName + ", ver = " + task.versionCode);

		// pop installer, wait for result
		handler.obtainMessage(MSG_START, task).sendToTarget();
		synchronized (installLock) {
			try {
				// The worker blocks here until notifyVerified is called or the thread is
				// interrupted, and only then moves on to verification.
				installLock.wait();
			} catch (InterruptedException e) {

			}
		}

		// start verify
		handler.obtainMessage(MSG_VERIFY, task).sendToTarget();
	}

	protected void requestQuit() {
		Log.info(TAG, "requested quit!");
		// Waking the worker lets it see quit and leave the loop; a worker blocked in installTask
		// stays there until notifyVerified.
		quit = true;
		synchronized (queueLock) {
			queueLock.notify();
		}
		instance = null;
	}

	protected void notifyVerified() {
		synchronized (installLock) {
			installLock.notify();
		}
	}

	/**
	 * Callers must hold the tasks lock, as both add methods do; items are compared by identity,
	 * and requests without an item are compared by path.
	 */
	private boolean isQueued(InstallRequest request) {
		boolean found = false;
		if (request.item != null) {
			// check by item
			for (InstallRequest t : tasks) {
				if (t.item == request.item) {
					found = true;
					Log.info(TAG, "found exist task " + request.path);
					break;
				}
			}
		} else {
			// check by file path
			for (InstallRequest t : tasks) {
				if (t.path.equals(request.path)) {
					found = true;
					Log.info(TAG, "found exist task " + request.path);
					break;
				}
			}
		}
		return found;
	}

	protected void addTask(InstallRequest request) {
		synchronized (tasks) {
			if (!isQueued(request)) {
				Log.info(TAG, "addedTask " + request.path);
				// flag as queued
				updateStatus(request, 0);
				tasks.add(request);
			}
		}
		// Notifies even when the request was a duplicate; the worker just finds no new work.
		synchronized (queueLock) {
			queueLock.notify();
		}
	}

	protected void removeTaskByPath(String path) {
		synchronized (tasks) {
			int idx = -1;
			for (int i = 0; i < tasks.size(); i++) {
				if (tasks.get(i).path.equals(path)) {
					idx = i;
					break;
				}
			}
			if (idx >= 0) {
				// Only the first match is removed; a request the worker has already taken is not
				// affected.
				tasks.remove(idx);
			}
		}
	}

	protected void removeTaskByItem(Object item) {
		synchronized (tasks) {
			int idx = -1;
			for (int i = 0; i < tasks.size(); i++) {
				if (tasks.get(i).item == item) {
					idx = i;
					break;
				}
			}
			if (idx >= 0) {
				tasks.remove(idx);
			}
		}
	}

	protected void addTasks(List<InstallRequest> requests) {
		int cnt = 0;
		synchronized (tasks) {
			for (InstallRequest request : requests) {
				if (!isQueued(request)) {
					Log.info(TAG, "addedTask " + request.path);
					// flag as queued
					updateStatus(request, 0);
					tasks.add(request);
					cnt++;
				}
			}
		}
		// addTasks wakes the worker only when at least one request was actually added.
		if (cnt > 0) {
			synchronized (queueLock) {
				queueLock.notify();
			}
		}
	}

}
