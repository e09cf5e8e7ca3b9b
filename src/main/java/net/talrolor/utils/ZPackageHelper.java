/*
 * Wraps one Context's PackageManager to look up, classify, list and launch installed packages, and
 * to read APK files on disk. getInstance lazily creates one shared instance that keeps its Context
 * and PackageManager, and every query goes through them. reset clears that instance, so the next
 * getInstance call builds a new one from the Context it is given. Most lookups catch exceptions
 * and fall back to null, false, an empty string or a fixed default instead of throwing.
 * getArchiveInfo joins the public archive parse with a reflective parse and a private Resources
 * object, so ArchiveInfo can load the label and icon of an APK that is not installed.
 */
package net.talrolor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.dx.cye.config.AppConfig;

@SuppressLint("InlinedApi")
public class ZPackageHelper {

    static final String TAG = ZPackageHelper.class.getSimpleName();

    /**
     * Result of getAppType; the constants are only compared by identity, never by ordinal.
     */
    public static enum APP_TYPE {
        TYPE_UPDATED_SYSTEM_APP, TYPE_USER_APP, TYPE_SYSTEM_APP, TYPE_UNKNOWN,
    }

    /**
     * Shared instance created by the first getInstance call; its Context stays fixed until reset
     * clears it.
     */
    static ZPackageHelper instance = null;
    /**
     * PackageManager taken from ctx in the constructor; every query in this class goes through it.
     */
    PackageManager m;
    Context ctx;

    private ZPackageHelper(Context ctx) {
        this.ctx = ctx;
        m = ctx.getPackageManager();
    }

    /**
     * Returns null when the package has no launch intent or the lookup throws.
     */
    public Intent getLaunchIntent(String p) {
        Intent intent = null;
        try {
            intent = m.getLaunchIntentForPackage(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * Returns null when the archive can't be parsed or any reflective step fails; otherwise
     * returns package info, application info, resources bound to the archive, and whether a
     * package of that name is installed.
     */
    public ArchiveInfo getArchiveInfo(String archiveFilePath, int packageArchiveInfoFlags) {
        ArchiveInfo ai = null;
        PackageInfo pi = null;

        try {
            // The do/while(false) lets the break skip to the return with ai still null when the
            // public parse finds no package.
            do {
                pi = m.getPackageArchiveInfo(archiveFilePath, packageArchiveInfoFlags);
                if (pi == null) break;

                // The hidden PackageParser is reached by reflection; if the class or member is
                // missing, the Throwable catch below turns that into a null result.
                Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
                Constructor<?> packageParserConstructor =
                        packageParserClass.getConstructor(String.class);
                Method packageParser_parsePackageMethod =
                        packageParserClass.getMethod("parsePackage", java.io.File.class,
                                String.class, android.util.DisplayMetrics.class, int.class);
                Field packageParser_Package_applicationInfoField =
                        Class.forName("android.content.pm.PackageParser$Package")
                                .getField("applicationInfo");

                DisplayMetrics metrics = new DisplayMetrics();
                metrics.setToDefaults();

                Object packageParser = packageParserConstructor.newInstance(archiveFilePath);
                Object pkg = packageParser_parsePackageMethod.invoke(packageParser, new File(
                        archiveFilePath), archiveFilePath, metrics, packageArchiveInfoFlags);

                ApplicationInfo applicationInfo =
                        (ApplicationInfo) packageParser_Package_applicationInfoField.get(pkg);

                // A fresh AssetManager pointed at the archive path lets the new Resources resolve
                // the archive's own resource ids, while this app's display metrics and
                // configuration pick the variant that fits the current device.
                Constructor<AssetManager> assetMagCons =
                        AssetManager.class.getConstructor(new Class[] {});
                Method assetMag_addAssetPathMethod =
                        AssetManager.class.getMethod("addAssetPath", String.class);
                AssetManager assetMag = assetMagCons.newInstance();
                assetMag_addAssetPathMethod.invoke(assetMag, archiveFilePath);
                Resources res = ctx.getResources();
                res =
                        new Resources(assetMag, res.getDisplayMetrics(), res.getConfiguration());

                ai = new ArchiveInfo();
                ai.packageInfo = pi;
                ai.applicationInfo = applicationInfo;
                ai.resources = res;

                // The installed check uses the package name from the archive;
                // NameNotFoundException means no package of that name is installed, not that the
                // archive is bad.
                try {
                    m.getPackageInfo(pi.packageName, PackageManager.GET_ACTIVITIES);
                    ai.installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    ai.installed = false;
                }
            } while (false);
        } catch (Throwable e) {
            Log.error(e);
            ai = null;
        }

        return ai;
    }

    /**
     * Returns an AppInfo only for updated system apps or apps without FLAG_SYSTEM; pure system
     * apps, unknown packages and lookup errors give null. Only label, packageName, icon and
     * enabled are filled; applicationInfo and packageInfo stay null.
     */
    public AppInfo getAppInfo(String packageName) {
        AppInfo info = null;

        try {
            PackageInfo packageInfo = m.getPackageInfo(packageName, 0);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            if (appInfo != null
                    && (((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                            || ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0))) {
                info = new AppInfo();
                info.label = appInfo.loadLabel(m).toString();
                info.packageName = packageInfo.packageName;
                info.icon = appInfo.loadIcon(m);
                info.enabled = appInfo.enabled;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Both names must be non-empty; a null name throws before the try is reached.
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity, and true means
     * only that startActivity returned without throwing.
     */
    public boolean launchApp(Context ctx, String packageName, String activityName) {
        if (packageName.length() > 0 && activityName.length() > 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName cn = new ComponentName(packageName, activityName);
                intent.setComponent(cn);
                ctx.startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.error(e);
            }
        }
        return false;
    }

    /**
     * The updated-system flag is tested first, so a package carrying both flags reports
     * TYPE_UPDATED_SYSTEM_APP. FLAG_SYSTEM alone gives TYPE_SYSTEM_APP, neither flag gives
     * TYPE_USER_APP, and an unknown package (null from getApplicationInfo) gives TYPE_UNKNOWN.
     */
    public APP_TYPE getAppType(String packageName) {
        ApplicationInfo appInfo = getApplicationInfo(packageName);

        if (appInfo != null) {
            if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                return APP_TYPE.TYPE_UPDATED_SYSTEM_APP;
            } else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                return APP_TYPE.TYPE_USER_APP;
            } else {
                return APP_TYPE.TYPE_SYSTEM_APP;
            }
        }

        return APP_TYPE.TYPE_UNKNOWN;
    }

    /**
     * Resolves an explicit launcher intent and returns the first match; returns null for a null
     * component or when that activity is not a launcher entry.
     */
    public ResolveInfo resolveLauncher(ComponentName cn) {
        ResolveInfo ri = null;
        if (cn != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(cn);
            List<ResolveInfo> riList = m.queryIntentActivities(intent, 0);
            if (riList != null && riList.size() > 0) {
                ri = riList.get(0);
            }
        }
        return ri;
    }

    public ResolveInfo resolveLauncherActivity(String packageName, String activityName) {
        ComponentName cn = new ComponentName(packageName, activityName);
        return resolveLauncher(cn);
    }

    /**
     * setPackage limits the launcher query to one package; the manager's list is returned as is.
     */
    public List<ResolveInfo> getPackageLauncherActivities(String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        return m.queryIntentActivities(intent, 0);
    }

    public List<ResolveInfo> queryLauncherActivities() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return m.queryIntentActivities(intent, 0);
    }

    /**
     * Drops every entry whose application has FLAG_SYSTEM. Matches are collected first and removed
     * afterwards, because removing while the for-each loop runs would throw
     * ConcurrentModificationException. The list returned by the manager is changed in place.
     */
    public List<ResolveInfo> getUserLauncherActivities() {
        List<ResolveInfo> infos = queryLauncherActivities();
        if (!infos.isEmpty()) {
            List<ResolveInfo> systemApps = new ArrayList<ResolveInfo>();
            for (ResolveInfo info : infos) {
                if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                    systemApps.add(info);
                }
            }
            infos.removeAll(systemApps);
        }
        return infos;
    }

    public List<ApplicationInfo> getInstalledApplications() {
        return m.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
    }

    /**
     * Like getUserLauncherActivities, but on applications; it also drops this app's own package,
     * so the result never lists the caller itself.
     */
    public List<ApplicationInfo> getUserApplications() {
        String launcherPackageName = ctx.getApplicationInfo().packageName;
        List<ApplicationInfo> infos = getInstalledApplications();
        if (!infos.isEmpty()) {
            List<ApplicationInfo> systemApps = new ArrayList<ApplicationInfo>();
            for (ApplicationInfo info : infos) {
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) > 0
                        || info.packageName.equals(launcherPackageName)) {
                    systemApps.add(info);
                }
            }
            infos.removeAll(systemApps);
        }
        return infos;
    }

    /**
     * Returns "" when the package is unknown (the null PackageInfo throws inside the try) or has
     * no application info.
     */
    public String getSourceDir(String appPkgName) {
        try {
            PackageInfo p = getPackageInfo(appPkgName);
            if (p.applicationInfo != null) {
                return p.applicationInfo.sourceDir;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * An unknown package makes getPackageInfo return null; dereferencing it throws, which is
     * caught, so null is returned.
     */
    public ApplicationInfo getApplicationInfo(String packageName) {
        ApplicationInfo info = null;
        try {
            info = getPackageInfo(packageName).applicationInfo;
        } catch (Exception e) {
        }
        return info;
    }

    /**
     * Any lookup failure, including NameNotFoundException, yields null instead of an exception.
     */
    public PackageInfo getPackageInfo(String packageName) {
        PackageInfo info = null;
        try {
            info = m.getPackageInfo(packageName, PackageManager.GET_DISABLED_COMPONENTS);
        } catch (Exception e) {
        }
        return info;
    }

    /**
     * True only when the application carries FLAG_EXTERNAL_STORAGE; unknown packages give false
     * through the caught exception.
     */
    public boolean isAppFlagSet(String appPkgName) {
        boolean b = false;
        try {
            ApplicationInfo appi = getPackageInfo(appPkgName).applicationInfo;
            b = (appi.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * The real version code is returned only when the package is found and lists at least one
     * activity; in every other case, exceptions included, the result is 1.
     */
    public int getVersionCode(String packageName) {
        int vc = 1;
        try {
            PackageInfo i = m.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (i.activities.length > 0) {
                vc = i.versionCode;
            }
        } catch (Exception e) {
        }
        return vc;
    }

    /**
     * Same rule as getVersionCode, with "1.0.1" as the fallback name.
     */
    public String getVersionName(String packageName) {
        String vn = "1.0.1";
        try {
            PackageInfo i = m.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (i.activities.length > 0) {
                vn = i.versionName;
            }
        } catch (Exception e) {
        }
        return vn;
    }

    public String getLabel(ResolveInfo info) {
        return info.loadLabel(m).toString();
    }

    public Drawable getIcon(ResolveInfo info) {
        return info.loadIcon(m);
    }

    /**
     * Synchronized, so concurrent first calls create a single instance. Later calls ignore their
     * ctx argument: getInstance(a) then getInstance(b) both return the object built on a.
     */
    public synchronized static ZPackageHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new ZPackageHelper(ctx);
        }
        return instance;
    }

    /**
     * Clears only the static reference; objects already handed out keep their old Context and
     * PackageManager.
     */
    public void reset() {
        instance = null;
    }

    /**
     * Lists packages whose whole application is disabled; packages where only some components are
     * disabled are not included.
     */
    public List<String> getDisabledPackages() {
        final List<String> packageNames = new ArrayList<String>();
        final List<PackageInfo> packages = m.getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS);

        for (PackageInfo pi : packages) {
            ApplicationInfo ai = pi.applicationInfo;
            if (ai != null) {
                if (!ai.enabled) {
                    Log.info(TAG, "add disabled: " + ai.packageName);
                    packageNames.add(ai.packageName);
                }
            }
        }
        return packageNames;
    }


    /**
     * Collects every package without FLAG_SYSTEM, disabled ones included: the name is added before
     * the enabled check, and that check only picks which log line is written. An exception at any
     * entry ends the loop and returns the names gathered so far.
     */
    public List<String> getUserPackageNames() {
        final List<String> packageNames = new ArrayList<String>();

        try {
            final List<PackageInfo> packages = m.getInstalledPackages(0);
            for (PackageInfo pi : packages) {
                if(pi == null) {
                    continue;
                }
                boolean b = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
                if (b) {
                    continue;
                }
                
                packageNames.add(pi.packageName);
                final ApplicationInfo ai = pi.applicationInfo;
                if (ai != null) {
                    if (!ai.enabled) {
                        Log.e(TAG, "getInstalledPkgList(disabled)" + pi.packageName);
                        
                        continue;
                    }
                }
                Log.e(TAG, "getInstalledPkgList(enabled)" + pi.packageName);
            }
        } catch (Exception e) {
            Log.error(e);
        }

        return packageNames;
    }
    /**
     * Returns bare file names, not paths, from the download directory, skipping names ending in
     * ".dm!". It creates the directory if it is missing and returns an empty list when storage
     * isn't ready or the listing fails.
     */
    public List<String> getPendingApkNames() {
    		List<String> ret;
    		
    		if(!StorageUtil.isStorageReady()) {
    			ret = new ArrayList<String>();
    		} else {   			
                final File f = new File(AppConfig.NET_DOWNLOAD_DIR);

                if (!f.exists()) {
                    f.mkdirs();
                }
                
                ret = new ArrayList<String>();
                final File[] files = f.listFiles();
                if (files == null) {
                    return ret;
                }
                
                String fn;
                for (final File file : files) {
                	fn = file.getName();
                	if (fn.endsWith(".dm!")) {
                		continue;
                	}
                	ret.add(fn);
                	Log.e(TAG, "getNotInstallApkList()" + file.getName());
                }           		
    		}
    		
        return ret;
    }
    
    /**
     * Scans the package's compiled manifest. Activity tags at depth 3 (manifest, application,
     * activity) record their name, and a relative name such as ".Main" in package a.b becomes
     * "a.b.Main". The first MAIN action at depth 5 (inside intent-filter) stops the scan, so the
     * activity recorded last is returned. Any failure returns whatever was recorded, "" at first.
     */
    private String getMainActivityName(Context context, String packName) {
        String mainActivityName = "";
        try {
            Context ctx = context.createPackageContext(packName, 512);
            XmlResourceParser xml = ctx.getAssets().openXmlResourceParser("AndroidManifest.xml");
            int eventType = xml.getEventType();
            boolean retriveMainActi = false;

            while (true) {
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    if (xml.getDepth() == 3) {
                        if (xml.getName().compareToIgnoreCase("activity") == 0) {
                            mainActivityName =
                                    xml.getAttributeValue("http://schemas.android.com/apk/res/android",
                                            "name");
                            if (mainActivityName.startsWith(".")) {
                                mainActivityName = packName + mainActivityName;
                            }
                        }
                    }
                    if (xml.getDepth() == 5) {
                        if (xml.getName().compareToIgnoreCase("action") == 0) {
                            String action =
                                    xml.getAttributeValue("http://schemas.android.com/apk/res/android",
                                            "name");
                            if (action.equalsIgnoreCase("android.intent.action.MAIN")) {
                                retriveMainActi = true;
                            }
                        }
                    }

                    if (retriveMainActi)
                        break;
                }
                eventType = xml.next();
            }

        } catch (Exception e) {

        }
        return mainActivityName;
    }
    
    /**
     * Unknown packages count as not enabled.
     */
    public boolean isEnabled(final String packageName) {
    		final ApplicationInfo ai = getApplicationInfo(packageName);
    		
    		return ai != null ? ai.enabled : false;
    }

   
    /**
     * Reads this app's own application meta-data. The fallback survives only when an exception
     * occurs, such as missing meta-data; if meta-data exists but lacks the key, Bundle.getString
     * gives null and that null is returned.
     */
    public String getApplicationMetaData(final String key, String defaultValue) {
        try {
            ApplicationInfo ai = m.getApplicationInfo(ctx.getPackageName(),
                PackageManager.GET_META_DATA);
            defaultValue = ai.metaData.getString(key);
        } catch (Exception e) {
            Log.error(e);
        }
        
        Log.e(TAG, "getMetaData4Application() " + key + " : " + defaultValue);
        
        return defaultValue;
    }

    /**
     * Same pattern as getApplicationMetaData, for an activity of this package named by its class.
     */
    public String getActivityMetaData(final Class<Activity> ac, final String key, String defaultValue) {
        try {
            ComponentName cn = new ComponentName(ctx, ac);
            ActivityInfo ai = m.getActivityInfo(cn, PackageManager.GET_META_DATA);
            defaultValue = ai.metaData.getString(key);
        } catch (Exception e) {
            Log.error(e);
        }
        
        Log.e(TAG, "getMetaData4Activity() " + key + " : " + defaultValue);
        
        return defaultValue;
    }

    /**
     * Same pattern, for a service of this package.
     */
    public String getServiceMetaData(final Class<Service> s, final String key, String defaultValue) {
        try {
            ComponentName cn = new ComponentName(ctx, s);
            ServiceInfo si = m.getServiceInfo(cn, PackageManager.GET_META_DATA);
            defaultValue = si.metaData.getString(key);
        } catch (Exception e) {
            Log.error(e);
        }
        
        Log.e(TAG, "getMetaData4Service() " + key + " : " + defaultValue);
        
        return defaultValue;
    }

    /**
     * Same pattern, for a broadcast receiver of this package.
     */
    public String getReceiverMetaData(final Class<BroadcastReceiver> th, final String key, String defaultValue) {
        try {
            ComponentName cn = new ComponentName(ctx, th);
            ActivityInfo ai = m.getReceiverInfo(cn, PackageManager.GET_META_DATA);
            defaultValue = ai.metaData.getString(key);
        } catch (Exception e) {
            Log.error(e);
        }
        
        Log.e(TAG, "getMetaData4Receiver() " + key + " : " + defaultValue);
        
        return defaultValue;
    }
    
    /**
     * Has a side effect: a file the manager can't parse as an archive is deleted before false is
     * returned.
     */
    public boolean isValidApkFile(final String fileName) {
        boolean b = false;
        try {
            b = m.getPackageArchiveInfo(fileName, 0) != null;
        } catch (Exception e) {
        }

        if (!b) {
            new File(fileName).delete();
        }
        return b;
    }

    /**
     * Returns "" when the file isn't a parsable archive or reading its application info throws.
     */
    public String getArchivePackageName(final String fileName) {
        String packageName = "";
        try {
            PackageInfo pi = m.getPackageArchiveInfo(fileName, 0);
            if (pi != null) {
                // an archive whose flags are exactly 0x2000 yields no package name
                if (pi.applicationInfo.flags == 0x00002000) {
                    return packageName;
                }
                packageName = pi.packageName;
            }
        } catch (Exception e) {
        }
        return packageName;
    }

    /**
     * Filled by getArchiveInfo; resources is bound to the archive's assets, so label and icon ids
     * resolve against the archive rather than this app.
     */
    public static class ArchiveInfo {
        public ApplicationInfo applicationInfo;
        public PackageInfo packageInfo;
        public Resources resources;
        public boolean installed = false;

        public String getPackageName() {
            return applicationInfo.packageName;
        }

        public PackageInfo getPackageInfo() {
            return packageInfo;
        }

        /**
         * Loads the label through labelRes only, so it needs a label given as a resource id.
         */
        public String getLabel() {
            return resources.getText(applicationInfo.labelRes).toString();
        }

        public Drawable getIcon() {
            return resources.getDrawable(applicationInfo.icon);
        }
    }

    /**
     * Holder built by getAppInfo; applicationInfo and packageInfo are never set there.
     */
    public static class AppInfo {
        public ApplicationInfo applicationInfo;
        public PackageInfo packageInfo;
        public Drawable icon;
        public String label;
        public String packageName;
        public boolean enabled;

        public ApplicationInfo getApplicationInfo() {
            return applicationInfo;
        }

        public PackageInfo getPackageInfo() {
            return packageInfo;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getLabel() {
            return label;
        }

        public Drawable getIcon() {
            return icon;
        }
    }

}
