/*
 * Acts on the Umeng update check result: status 0 shows Umeng's update dialog with the returned
 * info, while 1, 2 and 3 only toast that the app is already current, that updates run only over a
 * Wi-Fi connection, or that the request timed out; any other status is ignored.
 */
package net.dx.groupshare;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

class UpdateListener implements UmengUpdateListener {
    final MainActivity activity;

    UpdateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
        switch (updateStatus) {
            case 0:
                UmengUpdateAgent.showUpdateDialog(this.activity.currentActivity, updateInfo);
                return;
            case 1:
                this.activity.showShortToast("当前已是最新版本");
                return;
            case 2:
                this.activity.showShortToast("没有wifi连接， 只在wifi下更新");
                return;
            case 3:
                this.activity.showShortToast("网络连接超时，请重试！");
                return;
            default:
                return;
        }
    }
}
