// Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent), which is not served on Maven
// Central. No update server stands behind it: the latest release is a small properties file on this
// machine (UTF-8; keys versionCode, versionName, notes) whose path the system property
// "groupshare.update.release" names. The check compares its versionCode with the running app's and
// reports to the listener: 0 newer release (with an UpdateResponse), 1 up to date, 2 not on Wi-Fi
// where only Wi-Fi is allowed (update()), 3 no release could be read.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class UmengUpdateAgent {
    public static final String RELEASE_PROPERTY = "groupshare.update.release";

    private static final int STATUS_YES = 0;
    private static final int STATUS_NO = 1;
    private static final int STATUS_NO_WIFI = 2;
    private static final int STATUS_TIMEOUT = 3;

    private static boolean updateAutoPopup = true;
    private static UmengUpdateListener updateListener;

    public static void setUpdateAutoPopup(boolean autoPopup) {
        updateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    /**
     * Checks only on Wi-Fi.
     */
    public static void update(Context context) {
        check(context, true);
    }

    /**
     * Checks on any network.
     */
    public static void forceUpdate(Context context) {
        check(context, false);
    }

    public static void showUpdateDialog(Context context, UpdateResponse response) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + response.version)
                .setMessage(response.updateLog)
                .setPositiveButton("知道了", null)
                .show();
    }

    private static void check(Context context, boolean onlyWifi) {
        UpdateResponse response = null;
        int status;
        if (onlyWifi && !isWifi(context)) {
            status = STATUS_NO_WIFI;
        } else {
            response = readRelease();
            if (response == null) {
                status = STATUS_TIMEOUT;
            } else {
                response.hasUpdate = response.versionCode > runningVersionCode(context);
                status = response.hasUpdate ? STATUS_YES : STATUS_NO;
            }
        }
        if (updateListener != null) {
            updateListener.onUpdateReturned(status, response);
        }
        if (status == STATUS_YES && updateAutoPopup) {
            showUpdateDialog(context, response);
        }
    }

    private static UpdateResponse readRelease() {
        String path = System.getProperty(RELEASE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return null;
        }
        Properties release = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
            release.load(reader);
            UpdateResponse response = new UpdateResponse();
            response.versionCode = Integer.parseInt(release.getProperty("versionCode", "").trim());
            response.version = release.getProperty("versionName", "");
            response.updateLog = release.getProperty("notes", "");
            return response;
        } catch (Exception e) {
            return null;
        }
    }

    private static int runningVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
