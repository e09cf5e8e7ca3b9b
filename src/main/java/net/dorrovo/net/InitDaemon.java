/*
 * Starts and stops the sharing subsystem for one Context. start gets the socket controller and the
 * download, data-source and transfer singletons, starts the controller, runs start-up work on a
 * new thread, and registers a receiver for system-dialog-close broadcasts. stop undoes this in
 * order: it stops transfers, saves and pauses downloads, releases the data source and controller,
 * empties two recording directories and unregisters the receiver. stop depends on start having run
 * first, because it uses fields and a registration that only start sets up.
 */
package net.dorrovo.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;

import net.dx.cye.transmission.custom.Recorder;
import net.talrolor.utils.AppPreferences;
import net.talrolor.utils.Logger;

public class InitDaemon {
	private static final String TAG = InitDaemon.class.getSimpleName();
	private SocketServiceController shareController;
	ShareDownloadManager zdmManager;
	private ShareDataSource notifier;
	ShareDataManager transferManager;
	private Context context;
	private AppPreferences preferences;

	public InitDaemon(Context context) {
		this.context = context;
		// The receiver is built once here rather than in start, so start and stop register and
		// unregister the same instance.
		homeReceiver = new BackWatcherReceiver();
		preferences = AppPreferences.getInstance(this.context);
	}

	public void start() {
		Logger.info(TAG, "start-------------------------share service");
		shareController = SocketServiceController.getInstance(context);
		shareController.start();

		zdmManager = ShareDownloadManager.getInstance(context);
		notifier = ShareDataSource.getInstance(context);
		transferManager = ShareDataManager.getInstance(context);
		// All four singleton fields are assigned before the worker thread starts, so they are
		// already set when StartWorkTask is handed this instance.
		startWork();
		
		IntentFilter mFilter2 = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.registerReceiver(homeReceiver, mFilter2);
	}

	public void stop() {
		Logger.info(TAG, "stop-------------------------share service");
		// Transfers are stopped before downloads are paused and the data source is released, and
		// stopAll is passed both of those objects.
		transferManager.stopAll(notifier, zdmManager);
		stopZdmTask();
		notifier.release();
		shareController.stop();
		clearDirectory(new File(Recorder.RECORD_DIR));
		clearDirectory(new File(Recorder.REVIEW_DIR));
		
		context.unregisterReceiver(homeReceiver);
	}

	private void startWork() {
		Logger.info(TAG, "startWork()");
		new Thread(new StartWorkTask(this)).start();
	}

	private void stopZdmTask() {
		Logger.info(TAG, "stopZdmTask()");
		zdmManager.saveAndPause();
	}
	
	/**
	 * Deletes only the direct children. A subdirectory that still holds files stays, because
	 * File.delete fails on a non-empty directory. A missing path or a plain file is left alone.
	 */
	private void clearDirectory(File file) {
		if (file.exists() && file.isDirectory()) {
			File[] listFiles = file.listFiles();
			// listFiles returns null on an I/O error, and then nothing is deleted.
			if (null != listFiles) {
				for (File f : listFiles) {
					f.delete();
				}
			}
		}
	}
	
	
	private BackWatcherReceiver homeReceiver;

	/**
	 * Marks the notification bar flag when the system dialogs are closed by
	 * the home key, recent apps, screen lock or assist.
	 */
	public class BackWatcherReceiver extends BroadcastReceiver {
		private static final String SYS_REASON = "reason";

		private static final String SYS_KEY_AFTER = "homekey";

		private static final String TAG = "HomeReceiver";

		private static final String SYS_KEY_BACK_HOME = "recentapps";

		private static final String SYS_KEY_SCREEN_LOCK = "lock";

		private static final String SYS_KEY_SEARCH = "assist";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.debug(TAG, "onReceive: action: " + action);
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYS_REASON);
				Logger.debug(TAG, "reason: " + reason);

				// All four recognised reasons reach the preference write below. Any other reason,
				// including null, returns early and leaves the flag unchanged.
				if (SYS_KEY_AFTER.equals(reason)) {
					// home
					Logger.debug(TAG, "homekey");

				} else if (SYS_KEY_BACK_HOME.equals(reason)) {
					// long press home key or activity switch
					Logger.debug(TAG, "long press home key or activity switch");

				} else if (SYS_KEY_SCREEN_LOCK.equals(reason)) {
					// lock
					Logger.debug(TAG, "lock");

				} else if (SYS_KEY_SEARCH.equals(reason)) {
					Logger.debug(TAG, "assist");

				}else{
					return;
				}
				
				preferences.putBoolean2("sp_communication_notification_bar", true);
				
			}
		}
	}

}
