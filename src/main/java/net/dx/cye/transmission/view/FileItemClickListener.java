/*
 * Handles taps on the shared-apps grid according to the tapped item's status. 0 starts a checked
 * download. 1 queues an install after preparing the installer with the current activity. 2
 * launches the app by its package name. Any other status does nothing.
 */
package net.dx.cye.transmission.view;

import android.view.View;
import android.widget.AdapterView;

import net.dx.cye.bean.PkgBundleItem;
import net.talrolor.utils.SizeUtil;
import net.talrolor.utils.ZPackageInstaller;

class FileItemClickListener implements AdapterView.OnItemClickListener {
    final ActivityBaseFileTransmission.ShareListLoader loader;

    FileItemClickListener(ActivityBaseFileTransmission.ShareListLoader shareListLoader) {
        this.loader = shareListLoader;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
        PkgBundleItem item = (PkgBundleItem) loader.gridAdapter.getItem(pos);
        switch (item.status) {
        case 0:// 下载应用
            loader.helper.checkAndStartDownload(item, true);
            break;
        case 1:// 安装应用
            // Called before every enqueue, with the activity that is current when the item is
            // tapped.
            ZPackageInstaller.initialize(loader.activity.currentActivity);
            ZPackageInstaller.enqueueInstall(item);
            break;
        case 2:// 打开应用
            SizeUtil.launchApp(loader.activity.currentActivity, item.appPkg);
            break;
        }
    }
}
