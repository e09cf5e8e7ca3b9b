/*
 * Queues APK install requests on the PkgInstaller singleton and, as an Activity, hands one APK
 * file to the system package-archive viewer. The static helpers build InstallRequests from file
 * paths or PkgBundleItems. initialize passes a Context to PkgInstaller.getInstance, while the
 * other helpers use the no-argument getInstance. onCreate needs a "path" extra naming an existing
 * file. onActivityResult calls notifyVerified for its request code whatever the result code is,
 * then finishes.
 */
package net.talrolor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dx.cye.bean.PkgBundleItem;

public class ZPackageInstaller extends Activity {

    /**
     * Consecutive state codes 0 to 3, each one more than the previous.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PENDING = STATE_IDLE + 1;
    public static final int STATE_RUNNING = STATE_PENDING + 1;
    public static final int STATE_DONE = STATE_RUNNING + 1;

    /**
     * Requests built from a bare path keep the defaults: empty name and packageName, kind 0,
     * versionCode 1, no item.
     */
    static public class InstallRequest {
        public String path = "";
        public String name = "";
        public int kind = 0;
        public Object item = null;
        public PackageInfo packageInfo = null;
        public int versionCode = 1;
        public String packageName = "";
    }

    final String TAG = "ZPkgInstaller";

    public static void initialize(Context app) {
        PkgInstaller.getInstance(app);
    }

    /**
     * 将安装包添加到安装队列
     *
     * @param pkgFilePath 路径
     */
    public static void enqueueInstall(final String pkgFilePath) {
        PkgInstaller installer = PkgInstaller.getInstance();
        InstallRequest request = new InstallRequest();
        request.path = pkgFilePath;
        installer.addTask(request);
    }

    /**
     * Copies the item's path, package name and version code, and keeps the item itself in the
     * request.
     */
    public static void enqueueInstall(final PkgBundleItem item) {

        PkgInstaller installer = PkgInstaller.getInstance();
        InstallRequest request = new InstallRequest();
        request.path = item.path;
        request.packageName = item.appPkg;
        request.versionCode = item.appVersionCode;
        request.item = item;
        installer.addTask(request);
    }

    /**
     * Creates no request; it only asks the installer to remove the task for this path.
     */
    public static void installPackage(final String pkgFilePath) {
        PkgInstaller installer = PkgInstaller.getInstance();
        installer.removeTaskByPath(pkgFilePath);
    }

    public static void installPackage(final PkgBundleItem item) {
        PkgInstaller installer = PkgInstaller.getInstance();
        installer.removeTaskByItem(item);
    }

    /**
     * Builds every request first and passes them in a single addTasks call; each request carries
     * only a path.
     */
    public void enqueueInstallList(List<String> pkgPathList) {
        PkgInstaller installer = PkgInstaller.getInstance();
        List<InstallRequest> requestList = new ArrayList<InstallRequest>();
        InstallRequest request;
        for (final String pkgFilePath : pkgPathList) {
            request = new InstallRequest();
            request.path = pkgFilePath;
            requestList.add(request);
        }

        installer.addTasks(requestList);
    }

    public void enqueueBundleList(List<PkgBundleItem> pbList) {
        PkgInstaller installer = PkgInstaller.getInstance();
        List<InstallRequest> requestList = new ArrayList<InstallRequest>();
        InstallRequest request;
        for (final PkgBundleItem pb : pbList) {
            request = new InstallRequest();
            request.path = pb.path;
            request.packageName = pb.appPkg;
            request.versionCode = pb.appVersionCode;
            request.item = pb;
            requestList.add(request);
        }
        installer.addTasks(requestList);
    }

    /**
     * Only calls requestQuit on the installer; any exception is printed and not rethrown.
     */
    public static void runPendingInstalls() {
        try {
            PkgInstaller installer = PkgInstaller.getInstance();
            installer.requestQuit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "path" extra makes new File throw a NullPointerException, because it is called
        // before the existence check.
        final String pp = getIntent().getStringExtra("path");

        File f = new File(pp);
        if (!f.exists()) {
            Log.d(TAG, "invalid intent");
            finish();
            return;
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
        // 5201 is the request code that onActivityResult matches.
        startActivityForResult(i, 5201);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // notifyVerified runs whether the viewer reported success or cancel, and the activity
        // finishes after any result.
        if (requestCode == 5201) {
            try {
                PkgInstaller installer = PkgInstaller.getInstance();
                installer.notifyVerified();
            } catch (Exception e) {
                Log.error(e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

        this.finish();
    }
}
