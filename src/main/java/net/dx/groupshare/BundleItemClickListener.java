/*
 * Handles taps on the package bundle list by acting on the tapped item's status: status 0 starts a
 * download through MainActivity.startBundleDownload and toasts the app name, status 1 queues the
 * item with ZPackageInstaller and toasts, status 2 launches the app by its package name, and any
 * other status is ignored.
 */
package net.dx.groupshare;

import android.view.View;
import android.widget.AdapterView;

import net.dx.cye.bean.PkgBundleItem;
import net.talrolor.utils.SizeUtil;
import net.talrolor.utils.ZPackageInstaller;

class BundleItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    BundleItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PkgBundleItem item = (PkgBundleItem) this.activity.pkgAdapter.getItem(position);
        switch (item.status) {
            case 0:
                MainActivity.startBundleDownload(this.activity, (PkgBundleItem) this.activity.pkgAdapter.getItem(position), false, true);
                this.activity.showShortToast("正在下载" + item.appName);
                return;
            case 1:
                // The installer is initialized with the current activity right before every
                // enqueue call in this path.
                ZPackageInstaller.initialize(this.activity.currentActivity);
                ZPackageInstaller.enqueueInstall(item);
                this.activity.showShortToast("正在安装" + item.appName);
                return;
            case 2:
                SizeUtil.launchApp(this.activity.currentActivity, item.appPkg);
                return;
            default:
                return;
        }
    }
}
