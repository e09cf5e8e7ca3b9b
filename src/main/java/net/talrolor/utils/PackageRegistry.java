/*
 * Holds one shared in-memory copy of two name lists: downloaded apk file names and installed
 * package names. Each list is filled lazily from ZPackageHelper the first time its getter finds it
 * empty. After that, the set and has methods read and edit that copy. Apk entries are named
 * packageName_version.apk, and hasApkFile checks them against the download directory.
 */
package net.talrolor.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.dx.cye.config.AppConfig;

/**
 * 记录已下载的apk包
 * 
 */
public class PackageRegistry {

	private static PackageRegistry instance = null;
	
	private List<String> apkNames = new ArrayList<String>();
	private List<String> packageNames = new ArrayList<String>();
	
	public static PackageRegistry getInstance(){
		if(instance == null){
            // The instance is created lazily on first call and then shared.
            instance = new PackageRegistry();  
        }
		return instance;
	}

	/**
	 * 获取apk包名列表
	 * */
	public List<String> getApkNames(Context context) {
		// An empty cached list triggers a load on every call, so a source with no names is queried
		// again each time.
		if (apkNames.size() == 0) {
			apkNames = ZPackageHelper.getInstance(context).getPendingApkNames();
		}
		return apkNames;
	}
	
	/**
	 * 获取安装包名列表
	 * */
	public List<String> getPackageNames(Context context) {
		if (packageNames.size() == 0) {
			packageNames = ZPackageHelper.getInstance(context)
					.getUserPackageNames();
		}
		return packageNames;
	}
	
	/**
	 * 更新下载的apk包名信息 
	 * @param add true：添加 false：删除
	 * @param packageName 包名
	 * @param version 包版本号
	 * */
	public boolean setApkState(boolean add, String packageName, String version) {
		// For example, packageName "pkg" with version "1.0" gives "pkg_1.0.apk".
		String name = packageName + "_" + version + ".apk";
		// Acts on the cached list only; if this adds to a still-empty list, getApkNames will no
		// longer load from ZPackageHelper.
		boolean hasPkg = apkNames.contains(name);
		
		if (add) {
			if (!hasPkg) {
				apkNames.add(name);
				return true;
			}
		} else if (hasPkg) {
			apkNames.remove(name);
			return true;
		}
		
		// Returns true only when the list actually changed.
		return false;
	}

	/**
	 *  检查apk包是否存在
	 *  @param packageName 包名
	 *  @param version 包版本号
	 * */
	public boolean hasApkFile(String packageName, String version) {
		boolean exist = false;
		String name = packageName + "_" + version + ".apk";
		if(apkNames.contains(name)) {
			// A listed name counts only if the file is still there; a missing file also removes
			// the stale entry.
			exist = FileUtil.exists(AppConfig.NET_DOWNLOAD_DIR + "/" + name);
			if(!exist) {
				apkNames.remove(name);
			}
		}
		
		return exist;
	}
	
	/**
	 * 检查package包是否存在
	 * @param packageName 包名
	 * */
	public boolean hasPackage(String packageName){
		// Reads the cached list only, so this is false for everything until getPackageNames has
		// loaded it or setPackageState has added to it.
		return packageNames.contains(packageName);
	}
	
	/**
	 * 更新package包信息
	 * @param add 是否添加 true 添加 false 删除
	 * @param packageName 包名
	 * */
	public boolean setPackageState(boolean add, String packageName){
		boolean hasPackage = packageNames.contains(packageName);
		if(add){
			if(!hasPackage){
				packageNames.add(packageName);
				return true;
			}
		}else{
			if(hasPackage){
				packageNames.remove(packageName);
				return true;
			}
		}
		return false;
	}
	

}
