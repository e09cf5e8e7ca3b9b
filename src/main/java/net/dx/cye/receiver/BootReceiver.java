/*
 * Starts MainService whenever this receiver gets a broadcast, but only if AppPreferences reports
 * isBackgrounderOpen. The intent's action is not checked.
 */
package net.dx.cye.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dx.groupshare.MainService;
import net.talrolor.utils.AppPreferences;
import net.talrolor.utils.Logger;

/**
 * 开机启动广播接收器
 */
public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = BootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent arg1) {
		if (AppPreferences.getInstance(context).isBackgrounderOpen()) {
			Logger.log(TAG, "启动服务");
			Intent intent = new Intent(context, MainService.class);
			context.startService(intent);
		}
	}
}
