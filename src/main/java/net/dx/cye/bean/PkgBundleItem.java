/*
 * Holds one app listing entry for download, install and display: location, progress, size, status
 * codes, ratings, author and descriptive text, on top of the ApkData identity fields. The download
 * and install status fields use the int constants declared here and start at -1. Static helpers
 * scan a list by package name or by app id. Two string builders give a short and a full field
 * dump.
 */
package net.dx.cye.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * @说明 : 包切包合集Bean
 */
public class PkgBundleItem extends ApkData implements Serializable {

    private static final long serialVersionUID = 12342676L;
    public static final String classIdentity = "PkgBundleItem";

    /**
     * Status codes for download_status and install_status; -1 is the starting value of both fields
     * until a real state is assigned.
     */
    public static final int DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD = -1; // 默认状态
    public static final int NEEDS_DOWNLOAD = 0; // stat_needs_download
    public static final int NEEDS_INSTALL = 1; // stat_needs_install
    public static final int INSTALLED = 2; // stat_installed
    public static final int NEEDS_UPDATE = 3; // stat_needs_update，自定义的


    public String url = "";
    public String path = "";
    public long progress = 0l;
    public long size = 0l;
    public String icon_url = "";
    public String md5 = "";
    public String recommenReason = " ";
    public String className = " ";

    public long flow = -1;
    public int activateCount = 0; // 激活次数
    public boolean isFavorite = false; // 是否为收藏

    /*UI显示状态*/
    public int status = 0;
    public int download_status = DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD;
    public int install_status = DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD;
    public float download_speed = 0l;
    public int apkType = 0;

    public String safety = "";
    public String grade = "";
    public String comment = "";
    public String description = "";
    public String appType = ""; // 应用类型
    public String appHighlights = ""; // 应用亮点
    public long installCount = 0; // 安装数量
    public String screenShots = ""; // 大图url
    public long releaseDate = 0l;
    public String updateLog = ""; // 更新日志
    public long goodRates = 0l; // 赞次数
    public long badRates = 0l; // 踩次数
    public long commentCount = 0l;
    public int suggestRate = 5;
    public boolean isSuggest = false;
    public String topPlayers = "";
    public long topPlayersMtime = 0l;
    public String authorId = "";
    public String authorName = "";
    public String authorPhone = "";

    /**
     * Returns goodRates as a share of commentCount on a ten-point scale, with one decimal. If
     * badRates or commentCount is zero, it returns "10". Example: 45 good rates out of 50
     * comments, with some bad rates, gives 0.9 × 10 = "9.0".
     */
    public String getCommentRates() {
        if (this.badRates != 0 && this.commentCount != 0) {
            // Double.valueOf forces floating-point division; integer division of 45 by 50 would
            // give 0.
            double r = (this.goodRates / Double.valueOf(this.commentCount)) * 10;
            // Locale.CHINESE fixes the decimal separator as a dot, whatever the device locale is.
            return String.format(Locale.CHINESE, "%.1f", r);
        }

        return "10";
    }

    /**
     * 根据包名判断是否存在
     */
    public static boolean isExistItem4Pkg(String pkg, List<PkgBundleItem> data) {
        // Linear scan that stops at the first match; an empty list returns false. Each item's
        // appPkg must be non-null, since equals is called on it.
        for (PkgBundleItem item : data) {
            if (item.appPkg.equals(pkg)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 根据包ID判断是否存在
     */
    public static boolean isExistItem4Id(String id, List<PkgBundleItem> data) {
        // Same scan as isExistItem4Pkg but on appId, so each item needs a non-null appId.
        for (PkgBundleItem item : data) {
            if (item.appId.equals(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shorter dump than toString: it leaves out path, progress, md5, status, rating detail and
     * author fields. It builds the same bracketed key=value text, not JSON.
     */
    public String jsonString() {
        return "PkgBundleItem [id=" + appId + ", name=" + appName + ", pkg=" + appPkg + ", url=" + url
                + ", size=" + size + ", icon_url=" + icon_url + ", versionCode=" + appVersionCode + ", versionName=" + appVersionName
                + ", apkType=" + apkType + ", appHighlights=" + appHighlights + ", goodRates=" + goodRates + ", badRates=" + badRates
                + ", commentCount=" + commentCount + ", suggestRate=" + suggestRate + ", isSuggest=" + isSuggest + "]";
    }

    @Override
    public String toString() {
        return "PkgBundleItem [id=" + appId + ", name=" + appName + ", pkg=" + appPkg + ", url=" + url + ", path=" + path
                + ", progress=" + progress + ", size=" + size + ", icon_url=" + icon_url + ", md5=" + md5 + ", versionCode=" + appVersionCode
                + ", versionName=" + appVersionName + ", flow=" + flow + ", activateCount=" + activateCount + ", isFavorite=" + isFavorite
                + ", status=" + status + ", apkType=" + apkType + ", safety=" + safety + ", grade=" + grade + ", comment=" + comment + ", appType="
                + appType + ", appHighlights=" + appHighlights + ", installCount=" + installCount + ", screenShots=" + screenShots + ", releaseDate="
                + releaseDate + ", updateLog=" + updateLog + ", goodRates=" + goodRates + ", badRates=" + badRates + ", commentCount=" + commentCount
                + ", suggestRate=" + suggestRate + ", isSuggest=" + isSuggest + ", topPlayers=" + topPlayers + ", topPlayersMtime=" + topPlayersMtime
                + ", authorId=" + authorId + ", authorName=" + authorName + ", authorPhone=" + authorPhone + "]";
    }


}
