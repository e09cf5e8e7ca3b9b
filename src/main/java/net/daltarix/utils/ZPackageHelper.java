/*
 * Wraps PackageManager behind one static instance built from the first Context given to
 * getInstance. parseArchive reads a package file through the public API and, by reflection,
 * through the hidden PackageParser and AssetManager.addAssetPath. It returns a ParsedPackage whose
 * Resources resolve the archive's own label and icon. Other methods list non-system package names,
 * fetch launch intents and scan a manifest for the activity holding the MAIN action.
 */
package net.daltarix.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InlinedApi")
public class ZPackageHelper {

	static final String TAG = ZPackageHelper.class.getSimpleName();
	Context context;
	PackageManager packageManager;
	
	/**
	 * Set by getInstance and cleared by resetInstance; it keeps the Context from the call that
	 * created it.
	 */
	static ZPackageHelper instance = null;
	
	private ZPackageHelper(Context c) {
		context = c;
		packageManager = c.getPackageManager();
	}
	
	/**
	 * Null when the package has no launch entry or the lookup throws.
	 */
	public Intent getLaunchIntent(String pkgName){
		Intent launchIntent = null;
		try {
			launchIntent = packageManager.getLaunchIntentForPackage(pkgName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return launchIntent;
	}
	
	public enum APP_TYPE {
		TYPE_UPDATED_SYSTEM_APP,
		TYPE_USER_APP,
		TYPE_SYSTEM_APP,
		TYPE_UNKNOWN
	}
	
	/**
	 * Result of parseArchive. getLabel and getIcon resolve the ids in applicationInfo against the
	 * archive's own Resources, so all three fields must be set.
	 */
	public static class ParsedPackage {
		public ApplicationInfo applicationInfo;
		public PackageInfo packageInfo;
		public Resources resources;
		public boolean installed = false;
		
		public String getPackageName(){
			return applicationInfo.packageName;
		}
		
		public PackageInfo getPackageInfo(){
			return packageInfo;
		}
		
		public String getLabel(){
			return resources.getText(applicationInfo.labelRes).toString();
		}
		
		public Drawable getIcon(){
			return resources.getDrawable(applicationInfo.icon);
		}
	}
	
	public ParsedPackage parseArchive(String archive, int flags) {
		ParsedPackage r = null;
		
		try {
			// A file the public API cannot read returns null before any reflection is tried.
			PackageInfo packageInfo = packageManager.getPackageArchiveInfo(archive, flags);
			if (packageInfo == null) return null;

			// Any reflective failure, including a platform that lacks these hidden members, is
			// caught as Throwable below, logged, and turns the result into null.
			Class<?> packageParser = Class.forName("android.content.pm.PackageParser");
			Class<?> packageParserPackage = Class.forName("android.content.pm.PackageParser$Package");
			Constructor<?> packageParserConstructor = packageParser.getConstructor((Class[])(new Class <?>[] { String.class }));
			Method packageParser_parsePackageMethod = packageParser.getMethod("parsePackage", new Class[]{File.class, String.class, DisplayMetrics.class, Integer.TYPE});
			Field applicationInfoField = packageParserPackage.getField("applicationInfo");

			DisplayMetrics d = new DisplayMetrics();
			d.setToDefaults();
			
			Object packageParserObject = packageParserConstructor.newInstance(archive);
			Object packageObj = packageParser_parsePackageMethod.invoke(packageParserObject, new Object[] { new File(archive), archive, d, flags });
			ApplicationInfo applicationInfo = (ApplicationInfo)applicationInfoField.get(packageObj);
			
			Constructor<AssetManager> assetPathConstructor = AssetManager.class.getConstructor();
			Method addAssetPathMethod = AssetManager.class.getMethod("addAssetPath", String.class);
			
			AssetManager assetMangager = assetPathConstructor.newInstance();
			// The AssetManager sees only the archive, while display metrics and configuration come
			// from the host Context, so resources resolve for the current screen and locale.
			addAssetPathMethod.invoke(assetMangager, archive);
			
			Resources resources = context.getResources();
			resources = new Resources(assetMangager, resources.getDisplayMetrics(), resources.getConfiguration());
			
			r = new ParsedPackage();
			r.packageInfo = packageInfo;
			r.applicationInfo = applicationInfo;
			r.resources = resources;
			
			// installed becomes true when the device also knows this package name;
			// NameNotFoundException leaves it false.
			try {
				PackageInfo p = packageManager.getPackageInfo(r.getPackageInfo().packageName, PackageManager.GET_ACTIVITIES);
				if (p != null) {
					r.installed = true;
				}
			} catch (PackageManager.NameNotFoundException e) {}
		} catch (Throwable e) {
			Logger.logException(e);
			r = null;
		}
		
		return r;
	}
	
	public static synchronized ZPackageHelper getInstance(Context c) {
		if (instance == null) {
			instance = new ZPackageHelper(c);
		}
		
		return instance;
	}
	
	/**
	 * Only clears the static field; the next getInstance builds a new helper from whatever Context
	 * it receives.
	 */
	public void resetInstance() {
		instance = null;
	}
	
	public List<String> getUserPackageNames(){
		List<String> packageList = new ArrayList<String>();
		try {
			List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
			for (PackageInfo info : installedPackages) {
				if (info == null) continue;
				// Packages flagged as system, updated system apps included, are skipped; enabled
				// state only changes the log message.
				if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) continue;
				packageList.add(info.packageName);
				
				ApplicationInfo ai = info.applicationInfo;
				if ((ai != null) && (ai.enabled == false)) {
					Logger.e(TAG, "getInstalledPkgList(disabled)" + info.packageName);
				} else {
					Logger.e(TAG, "getInstalledPkgList(enabled)" + info.packageName);
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		
		return packageList;
	}

	/**
	 * Walks the manifest XML, where depth 3 is an activity under application and depth 5 an action
	 * inside its intent-filter. It returns the last activity seen when the first MAIN action
	 * appears, so ".Home" in package "a.b" becomes "a.b.Home". With no MAIN action it returns the
	 * last activity or "", and an exception returns whatever was found so far.
	 */
	private String findMainActivity(Context context, String packageName) {
		String r = "";
		
		try {
			XmlResourceParser xrp = context.createPackageContext(packageName, 512).getAssets().openXmlResourceParser("AndroidManifest.xml");

			while (xrp.getEventType() != XmlResourceParser.START_TAG) { 
				xrp.next();
			}

			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if ((xrp.getEventType() == XmlResourceParser.START_TAG) && (xrp.getDepth() == 3) && (xrp.getName().compareToIgnoreCase("activity") == 0)) {
					r = xrp.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
					
					if (r.startsWith(".")) {
						r = packageName + r;
					}
				}
				
				if ((xrp.getEventType() == XmlResourceParser.START_TAG) && (xrp.getDepth() == 5) && (xrp.getName().compareToIgnoreCase("action") == 0)) {
					String action = xrp.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
					if (action.equalsIgnoreCase("android.intent.action.MAIN")) {
						return r;
					}
				}
				
				xrp.next();
			}
		} catch (Exception e) {
		}
		return r;
	}
}
