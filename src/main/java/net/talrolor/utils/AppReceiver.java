/*
 * Handles package broadcasts about other apps. On install, it fills a cached InstallInfoBean, if
 * one exists, with the APK hash and install times, saves it with status 0, and marks the package
 * as installed in PackageRegistry. A removal that is not part of an update marks the package as
 * removed. When the registry call returns true, it rebroadcasts ACTION_NET_APK_ADDED or
 * ACTION_NET_APK_REMOVED with the package name under "pkg".
 */
package net.talrolor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import java.util.Locale;

import net.dx.cye.bean.InstallInfoBean;
import net.dx.cye.cache.InstallCache;

public class AppReceiver extends BroadcastReceiver {
	static final String TAG = AppReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		final String action = intent.getAction();
		
		final Uri data = intent.getData();
		// For package broadcasts, the data URI's scheme-specific part is the package name.
		String pn = data.getSchemeSpecificPart();
		
		if (pn == null || pn.length() == 0) {
			// they sent us a broken intent
			return;
		}

		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		
		// Broadcasts about this app's own package are ignored.
		if (pn.equals(context.getApplicationInfo().packageName)) {
			return;
		}

		boolean b = false;
		Intent intent2 = null;
		
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			
			// 查缓存
			InstallCache cache = InstallCache.getInstance(context);
			InstallInfoBean installInfoBean = cache.get(pn);
			
			if (installInfoBean != null) {
				PackageManager pm = context.getPackageManager();
				
				PackageInfo packageInfo;
				try {
					packageInfo = pm.getPackageInfo(pn, PackageManager.GET_DISABLED_COMPONENTS);
					
					ApplicationInfo applicationInfo = packageInfo.applicationInfo;
					// The hash and times are set only for non-system apps; a system app's bean is
					// still saved with status 0.
					if ((applicationInfo != null) && ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
						
						// Set Hash
						String hash = Md5Utils.computeFileMd5(applicationInfo.sourceDir).toUpperCase(Locale.getDefault());
						installInfoBean.md5 = hash;
						installInfoBean.firstInstallTime = packageInfo.firstInstallTime;
						installInfoBean.lastUpdateTime = packageInfo.lastUpdateTime;
					}
					
					Log.warn(TAG, "uploadApp [" + installInfoBean.appName + ":" + installInfoBean.packageName + ":" + installInfoBean.versionName + "] is installed");

					installInfoBean.status = 0;
					cache.save(installInfoBean);
					
				} catch (PackageManager.NameNotFoundException e) {
					Log.printException(e);
				}
			}
			
			b = PackageRegistry.getInstance().setPackageState(true, pn);
			
			intent2 = new Intent("ACTION_NET_APK_ADDED");
		} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			// A changed package is only logged; intent2 stays null, so nothing is rebroadcast.
			Log.error(TAG, pn + " added or changed");
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && replacing == false) {
			
			// Removals with EXTRA_REPLACING are skipped, because an update is followed by an ADDED
			// broadcast for the same package.
			b = PackageRegistry.getInstance().setPackageState(false, pn);
			
			intent2 = new Intent("ACTION_NET_APK_REMOVED");
			Log.error(TAG, pn + " removed");
		}
		
		// No broadcast goes out unless setPackageState returned true.
		if(intent2 != null && b){
			intent2.putExtra("pkg", pn);
			context.sendBroadcast(intent2);
		}
	}

	/**
	 * Sends what and arg to the handler's target; a null handler does nothing.
	 */
	void postMessage(Handler handler, int what, String arg) {
		if (handler != null) {
			handler.obtainMessage(what, arg).sendToTarget();
		}
	}
}
