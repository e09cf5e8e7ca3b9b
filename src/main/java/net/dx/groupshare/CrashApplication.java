/*
 * Application that keeps itself in a static field for getInstance and getContext, installs
 * AppRuntime as the default uncaught-exception handler in onCreate, and holds global state:
 * preferences, files picked for download, the local user and the open activities. The local user
 * ID comes from the Wi-Fi MAC address; user info is loaded lazily from UserInfoCache. Activities
 * must register through addActivity and removeActivity for exitApp to finish them.
 */
package net.dx.groupshare;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.cache.UserInfoCache;
import net.dx.cye.helper.WifiHomeHelper;
import net.talrolor.utils.AppPreferences;

/**
 * 应用对象：保存本机用户、全局选择和打开的界面
 */
public class CrashApplication extends Application {
    private static CrashApplication instance;

    /** 由BaseActivity.loadVersionInfo写入 */
    public static int versionCode;
    public static String versionName;

    public AppPreferences preferences;
    public AppPreferences config;

    /** 已选中要下载的文件，键为文件id */
    public Map<String, FileInfoBean> selectedFiles = new LinkedHashMap<>();

    private UserInfoBean userInfo;
    private String userId = "";
    private final List<Activity> activities = new ArrayList<>();

    public CrashApplication() {
        // Also set here, not only in onCreate, so getInstance answers as soon as the object
        // exists.
        instance = this;
    }

    public static CrashApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = AppPreferences.getInstance(this);
        // config is the same object as preferences, so a write through either is seen by both.
        config = preferences;
        Thread.setDefaultUncaughtExceptionHandler(new AppRuntime(this));
    }

    /**
     * 本机用户ID，由WLAN的MAC地址生成；取不到时为空
     */
    public String getAppPackageName() {
        // An empty ID is looked up again on every call; without Wi-Fi connection info it stays
        // empty.
        if (TextUtils.isEmpty(userId)) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                userId = UserInfoBean.macAddress2Id(wifiManager.getConnectionInfo().getMacAddress());
            }
        }
        return userId;
    }

    /**
     * 本机用户信息，新用户为null
     */
    public UserInfoBean getUserInfo() {
        if (userInfo == null) {
            // A null result for a new user is not remembered, so the cache is asked again on the
            // next call.
            userInfo = UserInfoCache.getInstance(this).get(getAppPackageName());
        }
        return userInfo;
    }

    public void setUserInfo(UserInfoBean userInfo) {
        this.userInfo = userInfo;
    }

    public void saveUserInfo(UserInfoBean userInfo) {
        this.userInfo = userInfo;
        UserInfoCache.getInstance(this).save(userInfo);
    }

    /**
     * 本机用户，不为null
     */
    public UserInfoBean getLocalUser() {
        if (getUserInfo() == null) {
            // The placeholder is kept in userInfo but not saved to UserInfoCache; later
            // getUserInfo calls return it without asking the cache.
            userInfo = new UserInfoBean();
            userInfo.id = getAppPackageName();
        }
        return userInfo;
    }

    public UserInfoBean getConfig() {
        return getLocalUser();
    }

    /** 创建共享时热点的名称 */
    public String getApName() {
        return WifiHomeHelper.getInstance().buildSsid(getLocalUser());
    }

    public DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭所有界面并结束进程
     */
    public void exitApp() {
        // Loops over a copy so removeActivity calls made while activities finish cannot change the
        // list under the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** MainService被系统以空Intent重启，说明进程曾非正常结束：关闭界面并退出 */
    public void handleServiceCrash() {
        exitApp();
    }
}
