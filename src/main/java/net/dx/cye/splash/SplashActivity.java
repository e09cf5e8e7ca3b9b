/*
 * Startup screen that prepares the device and user data, then sends the user on to the guide, the
 * profile form or the main screen. onCreate turns Wi-Fi back on, sets up analytics and push, and
 * may add home-screen shortcuts. onStart exits the process when AppConfig.APP_PACKAGE_NAME is
 * empty; otherwise it runs LoadAppsTask in the background. That task creates folders, picks the
 * next screen into nextTarget, seeds the share cache on first run and stores the user profile on
 * the application. onPostExecute then posts nextTarget to SplashHandler, which starts the matching
 * activity and finishes this one.
 */
package net.dx.cye.splash;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;

import net.dx.groupshare.CrashApplication;
import net.dx.groupshare.MainActivity;
import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.cache.ShareFileCache;
import net.dx.cye.file.FileUtils;
import net.dx.cye.myself.HelpActivity;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.ZWifiApUtil;
import net.talrolor.utils.DateUtil;
import net.talrolor.utils.Logger;

public class SplashActivity extends BaseActivity {

	public static final String TAG = SplashActivity.class.getSimpleName();

	/**
	 * These values double as Message.what codes: onPostExecute sends one and
	 * SplashHandler.handleMessage switches on it, so they must stay distinct.
	 */
	private static final int TARGET_GUIDE = 0;
	private static final int TARGET_FILL_INFO = 1;
	private static final int TARGET_MAIN = 2;

	private WifiManager wifiManager;

	private SplashHandler handler;

	/**
	 * Written on the background thread in doInBackground and read in onPostExecute, which
	 * AsyncTask runs on the main thread after doInBackground returns.
	 */
	private int nextTarget;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		handler = new SplashHandler(this);

		updateNotificationBar();
		loadVersionInfo();

		// 禁用默认
		MobclickAgent.openActivityDurationTrack(false);
		// 读取在线参数
		MobclickAgent.updateOnlineConfig(this);

		// A stored guide version of 0 is the same value that later triggers preload seeding; only
		// on that path are the two shortcuts checked and created.
		if (prefs.getInt("sp_version_code_guide") == 0) {
			// Page 0 looks up the app-name shortcut and page 1 the help shortcut, matching the
			// switch in hasShortcut.
			if (!hasShortcut(0)) {
				addLauncherShortcut();
			}
			if (!hasShortcut(1)) {
				addHelpShortcut();
			}
		}

		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();

		String device_token = UmengRegistrar.getRegistrationId(this);
		Logger.d(TAG, "device_token : " + device_token);
	}

	@Override
	protected void onStart() {

		super.onStart();

		// APP_PACKAGE_NAME becomes the user id in LoadAppsTask, so startup stops here. finish plus
		// System.exit(0) ends the process, and the return keeps the task from starting.
		if (TextUtils.isEmpty(AppConfig.APP_PACKAGE_NAME)) {
			showLongToast("无法获取用户ID，请开启WLAN重试！");
			finish();
			System.exit(0);
			return;
		}

		// A new task is started on every onStart; the handler finishes this activity after
		// navigating.
		new LoadAppsTask().execute();
	}

	/**
	 * Only acts when Wi-Fi is off: it turns off a running hotspot with its current configuration
	 * before enabling Wi-Fi. If the Wi-Fi service is null, nothing changes.
	 */
	public void updateNotificationBar() {

		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if (null != wifiManager) {

			// Reset mobile ap to wifi
			if (!wifiManager.isWifiEnabled()) {
				Logger.e(TAG, "onCreate() Wifi is disabled , set enabled");
				ZWifiApUtil wifiApUtil = new ZWifiApUtil(this);
				if (wifiApUtil.isWifiApEnabled()) {
					WifiConfiguration config = wifiApUtil
							.getWifiApConfiguration();
					wifiApUtil.setWifiApEnabled(config, false);
				}
				wifiManager.setWifiEnabled(true);
			}
		}
	}

	/**
	 * Logs the density bucket and the pixel height and width. Densities not listed, such as 420
	 * dpi, fall to the default branch.
	 */
	public void logScreenDensity() {

		DisplayMetrics m = getResources().getDisplayMetrics();
		int dpi = m.densityDpi;
		int width_pixels = m.widthPixels;
		int height_pixels = m.heightPixels;

		switch (dpi) {
		case DisplayMetrics.DENSITY_LOW:
			Logger.d(TAG, "displayMetrics( ldpi , h:w="
					+ height_pixels + ":" + width_pixels + ")");
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			Logger.d(TAG, "displayMetrics( mdpi , h:w="
					+ height_pixels + ":" + width_pixels + ")");
			break;
		case DisplayMetrics.DENSITY_TV:
			Logger.d(TAG, "displayMetrics( tvdpi , h:w="
					+ height_pixels + ":" + width_pixels + ")");
			break;
		case DisplayMetrics.DENSITY_HIGH:
			Logger.d(TAG, "displayMetrics( hdpi , h:w="
					+ height_pixels + ":" + width_pixels + ")");
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			Logger.d(TAG, "displayMetrics( xhdpi , h:w="
					+ height_pixels + ":" + width_pixels + ")");
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			Logger.d(TAG, "displayMetrics( xxhdpi , h:w="
					+ height_pixels + ":" + width_pixels + ")");
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			Logger.d(TAG, "displayMetrics( xxxhdpi , h:w="
					+ height_pixels + ":" + width_pixels + ")");
			break;
		default:
			Logger.d(TAG, "displayMetrics( default , h:w="
					+ height_pixels + ":" + width_pixels + ")");
			break;

		}
	}

	/**
	 * Each folder is created with mkdirs when the path is missing or is not a directory. mkdirs
	 * also creates any missing parents, so each call stands on its own.
	 */
	private void createAppDirectories() {

		File dir;

		dir = new File(AppConfig.ROOT_DIR);
		if (!dir.exists() || !dir.isDirectory()) {
			Logger.d(TAG, "mkdir " + AppConfig.ROOT_DIR);
			dir.mkdirs();
		}
		dir = new File(AppConfig.APP_DATA_DIR);
		if (!dir.exists() || !dir.isDirectory()) {
			Logger.d(TAG, "mkdir " + AppConfig.APP_DATA_DIR);
			dir.mkdirs();
		}

		dir = new File(AppConfig.INBOX_DIR);
		if (!dir.exists() || !dir.isDirectory()) {
			Logger.d(TAG, "mkdir " + AppConfig.INBOX_DIR);
			dir.mkdirs();
		}

		dir = new File(AppConfig.INBOX_APP_DIR);
		if (!dir.exists() || !dir.isDirectory()) {
			Logger.d(TAG, "mkdir " + AppConfig.INBOX_APP_DIR);
			dir.mkdirs();
		}
		dir = new File(AppConfig.INBOX_MUSIC_DIR);
		if (!dir.exists() || !dir.isDirectory()) {
			Logger.d(TAG, "mkdir " + AppConfig.INBOX_MUSIC_DIR);
			dir.mkdirs();
		}
		dir = new File(AppConfig.INBOX_VIDEO_DIR);
		if (!dir.exists() || !dir.isDirectory()) {
			Logger.d(TAG, "mkdir " + AppConfig.INBOX_VIDEO_DIR);
			dir.mkdirs();
		}
		dir = new File(AppConfig.INBOX_PHOTO_DIR);
		if (!dir.exists() || !dir.isDirectory()) {
			Logger.d(TAG, "mkdir " + AppConfig.INBOX_PHOTO_DIR);
			dir.mkdirs();
		}
		dir = new File(AppConfig.INBOX_DOCUMENT_DIR);
		if (!dir.exists() || !dir.isDirectory()) {
			Logger.d(TAG, "mkdir " + AppConfig.INBOX_DOCUMENT_DIR);
			dir.mkdirs();
		}
		dir = new File(AppConfig.INBOX_OTHER_DIR);
		if (!dir.exists() || !dir.isDirectory()) {
			Logger.d(TAG, "mkdir " + AppConfig.INBOX_OTHER_DIR);
			dir.mkdirs();
		}
	}

	/**
	 * Scans every installed package's content providers; flag 8 is PackageManager.GET_PROVIDERS,
	 * which fills info.providers. Returns the authority of the first provider whose read or write
	 * permission equals targetPrem, in package-list order. Returns null when none match or
	 * targetPrem is null.
	 */
	private String findLauncherAuthority(Context context, String targetPrem) {
		if (targetPrem == null) {
			return null;
		}

		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packageList = packageManager.getInstalledPackages(8);
		if (packageList != null) {
			for (PackageInfo info : packageList) {
				ProviderInfo[] providers = info.providers;
				if (providers != null) {
					for (ProviderInfo prv : providers) {
						if (targetPrem.equals(prv.readPermission))
							return prv.authority;
						if (targetPrem.equals(prv.writePermission))
							return prv.authority;
					}
				}
			}
		}

		return null;
	}

	// 根据应用名称查询快捷键
	private boolean hasShortcut(int page) {
		boolean isInstallShortcut = false;
		String title = null;
		// Any page other than 0 or 1 leaves title null.
		switch (page) {
		case 0:
			title = getResources().getString(R.string.app_name);
			break;
		case 1:
			title = getResources().getString(R.string.app_name_help);
			break;
		}

		final String AUTHORITY = findLauncherAuthority(this,
				"com.android.launcher.permission.READ_SETTINGS");

		// If no authority was found, string concatenation puts the literal text "null" into the
		// URI.
		final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/favorites?notify=true");
		final ContentResolver cr = this.getContentResolver();
		String selection = "title=?";
		Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource"
		}, selection, new String[] { title }, null);
		// Any row whose title matches counts as installed. The cursor is closed whether or not a
		// row exists, and a null cursor yields false.
		if (c != null) {
			if (c.moveToFirst()) {
				isInstallShortcut = true;
			}
			c.close();
		}
		return isInstallShortcut;
	}

	// 为程序创建桌面快捷方式
	private void addLauncherShortcut() {
		// The shortcut is requested through the launcher's INSTALL_SHORTCUT broadcast rather than
		// a direct API.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		shortcut.putExtra("duplicate", false); // 不允许重复创建

		// 指定当前的Activity为快捷方式启动的对象
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// The shortcut relaunches this activity, so the whole startup flow runs again from it.
		intent.setClass(this, SplashActivity.class);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

		// 快捷方式的图标
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.ic_icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		sendBroadcast(shortcut);
	}

	/**
	 * Same broadcast as addLauncherShortcut, with the help name and icon, but the shortcut opens
	 * HelpActivity.
	 */
	private void addHelpShortcut() {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name_help));
		shortcut.putExtra("duplicate", false); // 不允许重复创建

		Intent entryIntent = new Intent(Intent.ACTION_MAIN);
		entryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		entryIntent.setClass(this, HelpActivity.class);
		// Lets HelpActivity tell that it was opened from the home-screen shortcut.
		entryIntent.putExtra("key_from_shortcut", true);

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, entryIntent);

		// 快捷方式的图标
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.ic_icon_help);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		sendBroadcast(shortcut);
	}

	/**
	 * Runs the slow startup work off the main thread and leaves its routing choice in nextTarget
	 * for onPostExecute.
	 */
	class LoadAppsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {

			createAppDirectories();

			// Read once and used twice: to choose the guide here and to gate preload seeding
			// below.
			int version = prefs.getInt("sp_version_code_guide");
			// 有新版本
			if (CrashApplication.versionCode > version) {
				Logger.i(TAG, "是新版本，去新手引导页");
				nextTarget = TARGET_GUIDE;
			}
			// 不是新版本
			else {
				Logger.i(TAG, "不是新版本，去主界面");
				nextTarget = TARGET_MAIN;
			}

			UserInfoBean userInfo = crashApp.getUserInfo();

			// 新的用户
			if (null == userInfo) {
				userInfo = new UserInfoBean();

				// Picks any index of the default pictures.
				userInfo.picture = new Random().nextInt(AppConfig.DEFAULT_PICTURES.length);

				// The id comes from APP_PACKAGE_NAME, which onStart has already checked is
				// non-empty.
				userInfo.id = AppConfig.APP_PACKAGE_NAME;
				userInfo.setNickname(Build.MODEL);

				Logger.i(TAG, "新用户 " + userInfo.getNickname());
			}

			// At a week's first login, loginTime is reset and three picture changes are granted
			// again.
			if (userInfo.isWeekFirstLogin()) { // 每周初登录
				userInfo.loginTime = DateUtil.currentTimeMillis();
				userInfo.pictureChanceCount = 3;
			}

			// The guide takes precedence: an unset gender (-1) redirects to the fill-info screen
			// only when the guide is not being shown.
			if (nextTarget != TARGET_GUIDE) {
				if (userInfo.gender == -1) { // 未设置个人信息
					Logger.i(TAG, "不是新版本，去填写信息界面");
					nextTarget = TARGET_FILL_INFO;
				}
			}

			Logger.d(TAG, "初始化自己的共享文件数据 start ");

			ShareFileCache shareFileCache = ShareFileCache.getInstance(currentActivity);

			// Preloaded apps are seeded into the share cache only when no guide version has been
			// stored yet.
			if (version == 0) {
				PackageManager pm = getPackageManager();
				final String selfPackageName = getPackageName();
				List<String> preloadApps = FileUtils.loadCyList();
				Logger.e(TAG, "preloadApps = " + preloadApps);
				for (final String myPackageName : preloadApps) {

					// 格式: [appId]packageName
					int index = myPackageName.indexOf("]");
					// Example: "[12]com.example.app" gives index 3, appId "12" and package
					// "com.example.app". Entries without "]" are skipped, and substring(1, index)
					// expects a leading "[".
					if (index != -1) {
						final String appId = myPackageName.substring(1, index);
						final String my_packageName = myPackageName.substring(index + 1, myPackageName.length());

						// This app's own package is never added to the list.
						if (!selfPackageName.equals(my_packageName)) {
							try {
								// An app that is not installed throws NameNotFoundException, which
								// is logged and skipped so the loop continues.
								PackageInfo packageInfo = pm.getPackageInfo(
										my_packageName, PackageManager.GET_ACTIVITIES);

								FileInfoBean fileInfoBean = new FileInfoBean(
										AppConfig.APP_PACKAGE_NAME, my_packageName);
								// The size shared is that of the installed APK at sourceDir.
								final String filePath = packageInfo.applicationInfo.sourceDir;
								fileInfoBean.setFilePath(filePath);
								fileInfoBean.setSize(new File(filePath).length());
								fileInfoBean.setName(packageInfo.applicationInfo.loadLabel(pm).toString());
								fileInfoBean.setType(FileUtil.FILE_TYPE.APP);
								fileInfoBean.setMime(FileUtil.FILE_TYPE_MIME.APP);
								fileInfoBean.appId = appId;
								fileInfoBean.appPkg = my_packageName;
								fileInfoBean.appName = fileInfoBean.getName();
								fileInfoBean.appVersionCode = packageInfo.versionCode;
								fileInfoBean.appVersionName = packageInfo.versionName;

								shareFileCache.save(fileInfoBean);

								Logger.i(TAG, "preloadApp [" + appId + "]"
										+ my_packageName + " is exist ");
							} catch (PackageManager.NameNotFoundException e) {
								Logger.d(TAG, "preloadApp [" + appId
										+ "]" + my_packageName
										+ " is uninstall ");
							}
						}
					}
				}
			}

			// The share data is rebuilt from the cache on every start, so it includes any entries
			// just saved above.
			ShareInfoBean shareInfoBean = new ShareInfoBean();
			shareInfoBean.initDataFromDB(shareFileCache);
			userInfo.setShareInfoBean(shareInfoBean);

			Logger.d(TAG, "初始化自己的共享文件数据 end ");

			// The profile is stored on the application only after every change above is done.
			crashApp.setUserInfo(userInfo);

			return null;
		}

		/**
		 * Runs on the main thread and routes with a 10 ms delay through the handler.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// 延时跳转
			handler.sendEmptyMessageDelayed(nextTarget, 10);
		}
	}

	/**
	 * Holds the activity only weakly, so a pending message does not keep it reachable; once it has
	 * been collected, the message is dropped.
	 */
	private static class SplashHandler extends Handler {

		WeakReference<SplashActivity> activityRef;

		SplashHandler(SplashActivity activity) {
			activityRef = new WeakReference<SplashActivity>(activity);
		}

		@Override
		public void handleMessage(android.os.Message message) {

			SplashActivity activity = activityRef.get();

			if (activity == null) {
				return;
			}

			Intent intent = null;
			// Only the three target codes produce an intent; any other code leaves intent null.
			switch (message.what) {
			// 新版本
			case TARGET_GUIDE:
				intent = new Intent(activity, GuideActivity.class);
				break;
			// 填写信息
			case TARGET_FILL_INFO:
				intent = new Intent(activity, FillInfo1Activity.class);
				break;
			// 主界面
			case TARGET_MAIN:
				intent = new Intent(activity, MainActivity.class);
				break;
			default:
				break;
			}

			activity.startIntent(intent);

			// Finishing removes the splash screen from the back stack, so Back does not return
			// here.
			activity.finish();
		}
	}
}
