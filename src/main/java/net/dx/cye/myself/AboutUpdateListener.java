/*
 * Reacts to the result of a Umeng update check. Status 0 shows Umeng's update dialog over the
 * about screen's current activity, statuses 1 to 3 show a short toast on it, and any other status
 * does nothing.
 */
package net.dx.cye.myself;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

class AboutUpdateListener implements UmengUpdateListener {
	final AboutActivity activity;

	AboutUpdateListener(final AboutActivity act) {
		this.activity = act;
	}

	@Override
	public void onUpdateReturned(int status, UpdateResponse response) {
		switch (status) {
			case 0: //has update
				UmengUpdateAgent.showUpdateDialog(activity.currentActivity,
						response);
				break;
			case 1: //has no update
				activity.showShortToast("当前已是最新版本");
				break;
			case 2: //none wifi
				activity.showShortToast("没有wifi连接， 只在wifi下更新");
				break;
			case 3: //time out
				activity.showShortToast("网络连接超时，请重试！");
				break;
			default:
				break;
		}

	}
}
