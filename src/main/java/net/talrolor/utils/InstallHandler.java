/*
 * Runs PkgInstaller's UI-side steps on the handler's thread, choosing by message code: -1 opens
 * the ZPackageInstaller activity for the request's path, -2 checks the installed version against
 * the archive's, and -3 broadcasts a status change. When the installer's quit flag is set, every
 * message is ignored.
 */
package net.talrolor.utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import net.dx.cye.bean.PkgBundleItem;
import net.talrolor.utils.ZPackageInstaller.InstallRequest;

class InstallHandler extends Handler {
	final PkgInstaller installer;

	InstallHandler(PkgInstaller installer) {
		super();
		this.installer = installer;
	}

	@Override
	public void handleMessage(Message msg) {
		if (!installer.quit) {
			if (msg.what == -1) {
				// start install activity
				InstallRequest task = (InstallRequest) msg.obj;
				Intent intent = new Intent(installer.appContext,
						ZPackageInstaller.class);
				// NEW_TASK is needed because the activity is started from the application context
				// rather than from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("path", task.path);
				installer.appContext.startActivity(intent);
			} else if (msg.what == -2) {
				// verify installed package
				InstallRequest task = (InstallRequest) msg.obj;
				// A package that is not installed makes getPackageInfo throw, and the catch
				// records that as a failure.
				try {
					PackageInfo info = installer.packageManager
							.getPackageInfo(task.packageName, 0);
					// Success requires the exact versionCode parsed from the archive, so any other
					// installed version counts as a failure (status 3).
					if (info != null && info.versionCode == task.versionCode) {
						// success to install
						installer.updateStatus(task, 2);
					} else {
						// failed to install
						installer.updateStatus(task, 3);
					}
				} catch (Exception ex) {
					// failed to install
					installer.updateStatus(task, 3);
				}

			} else if (msg.what == -3) {
				// broadcast status change
				InstallRequest task = (InstallRequest) msg.obj;
				Intent intent = new Intent("ACTION_PKG_INSTALL_STATUS");
				intent.putExtra("pkg", task.packageName);
				intent.putExtra("status", task.kind);
				
				// Kind 3 is the failure status, so a toast is shown in addition to the broadcast.
				if (task.kind == 3) {
					Toast.makeText(installer.appContext, "\u5b89\u88dd\u5931\u8d25!", Toast.LENGTH_SHORT).show();
				}

				// Only PkgBundleItem requests add an item_id extra to the broadcast.
				if (task.item != null && task.item instanceof PkgBundleItem) {
					PkgBundleItem xitem = (PkgBundleItem) task.item;
					intent.putExtra("item_id", xitem.appId);
				}

				installer.appContext.sendBroadcast(intent);
			}
		}
	}
}
