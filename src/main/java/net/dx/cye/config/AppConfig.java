/*
 * Holds app-wide constants: size limits, action names, database file names, storage paths and
 * default picture resources. Most values are compile-time literals. The package name, the margins,
 * the file-type names, ROOT_DIR and every path built from it are instead computed once, when the
 * class is first loaded, from the application instance, its resources and StorageUtil. They then
 * stay fixed for the rest of the process. IS_ENABLED is the one mutable field, shared by any code
 * that reads or sets it.
 */
package net.dx.cye.config;

import java.util.Arrays;
import java.util.List;

import net.dx.groupshare.CrashApplication;
import net.dx.groupshare.R;
import net.talrolor.utils.StorageUtil;

public class AppConfig {
    public static final int MAX_ITEM_COUNT = 400;

    public static final int PAGE_SIZE = 100;
    public static final int BATCH_SIZE = 100;
    public static final int MAX_ENTRY_COUNT = 1000;

    public static final String HOME_TYPE_KEY = "HOME_TYPE";
    public static final String HOME_NAME_KEY = "HOME_NAME";
    public static final String HOME_ID_KEY = "HOME_ID";

    public static final String FILE_TYPE_KEY = "filetype";
    /**
     * A fixed literal, not derived from FILE_TYPE_NAMES, so it stays 11 whatever the array
     * resource holds.
     */
    public static final int FILE_TYPE_COUNT = 11;

    public static final int ICON_WIDTH = 100;
    public static final int ICON_HEIGHT = 100;

    public static final int LARGE_IMAGE_SIZE = 200;

    public static final String TAG = AppConfig.class.getSimpleName();
    /**
     * Evaluated during class initialisation, so it takes whatever CrashApplication.getInstance()
     * returns at the first access to any AppConfig field.
     */
    public static final String APP_PACKAGE_NAME = CrashApplication.getInstance().getAppPackageName();

    /**
     * getDimension returns the value already converted to pixels for the current display, as a
     * float, so callers need not scale it again.
     */
    public static final float TOPBAR_MARGIN = CrashApplication.getInstance().getResources()
            .getDimension(R.dimen.topbar_margin);

    public static final float LIST_ITEM_MARGIN = CrashApplication.getInstance().getResources()
            .getDimension(R.dimen.listview_item_margin);

    public static final String ACTION_UPDATE_DOWNLOAD_PROGRESS = "net.dengxian.action.UPDATE_DOWNLOAD_PROGRESS";
    public static final String ACTION_DOWNLOAD_FINISHED = "net.dengxian.action.DOWNLOAD_FINISHED";
    public static final String ACTION_DOWNLOAD_CANCEL = "net.dengxian.action.DOWNLOAD_CANCLE";
    public static final String ACTION_NOT_INSTALL = "net.dengxian.action.ACTION_NOT_INSTALL";
    public static final String ACTION_APP_INSTALLED = "net.dengxian.action.APP_INSTALLED";
    public static final String ACTION_PKG_INSTALL_STATUS = "ACTION_PKG_INSTALL_STATUS";
    public static final String ACTION_NET_APK_ADDED = "ACTION_NET_APK_ADDED";
    public static final String ACTION_NET_APK_REMOVED = "ACTION_NET_APK_REMOVED";

    // 数据库相关配置
    public static final String USER_DB_NAME = "dx_cy_user.db";
    public static final String SHARE_FILE_DB_NAME = "dx_cy_share_file.db";
    public static final String NET_DOWNLOAD_DB_NAME = "dx_cy_net_download.db";
    public static final String REPORT_DB_NAME = "dx_cy_report.db";

    public static final String WEBSITE_URL = "http://www.site.example/";
    public static final int DB_VERSION = 1;

    // APK，Log等存放目录
    public static final String ROOT_DIR = StorageUtil.getStorageDir("ChuanYa");
    /**
     * CACHE_DIR_PATH is built from this name alone, giving the relative path ChuanYa/cache rather
     * than a path under ROOT_DIR.
     */
    public static final String APP_FOLDER_NAME = "ChuanYa";
    public static final String CACHE_DIR_PATH = APP_FOLDER_NAME + "/cache";
    /**
     * Paths are joined with a literal slash; for a ROOT_DIR of R, APP_DATA_DIR is R/<package name>
     * and LOG_DIR is R/log.
     */
    public static final String APP_DATA_DIR = ROOT_DIR + "/" + APP_PACKAGE_NAME;
    public static final String LOG_DIR = ROOT_DIR + "/log";
    // 收件箱目录
    public static final String INBOX_DIR = ROOT_DIR + "/inbox";
    /**
     * Each inbox subfolder adds one segment to INBOX_DIR, so a ROOT_DIR of R gives R/inbox/app
     * here.
     */
    public static final String INBOX_APP_DIR = INBOX_DIR + "/app";
    public static final String INBOX_VIDEO_DIR = INBOX_DIR + "/video";
    public static final String INBOX_MUSIC_DIR = INBOX_DIR + "/music";
    public static final String INBOX_PHOTO_DIR = INBOX_DIR + "/photo";
    public static final String INBOX_DOCUMENT_DIR = INBOX_DIR + "/document";
    public static final String INBOX_OTHER_DIR = INBOX_DIR + "/other";
    // 我的下载目录
    public static final String NET_DOWNLOAD_DIR = ROOT_DIR + "/netdownload";

    public static final String[] FILE_TYPE_NAMES = CrashApplication.getInstance().getResources()
            .getStringArray(R.array.array_file_type);
    /**
     * Arrays.asList gives a fixed-size list backed by FILE_TYPE_NAMES, so add or remove throws
     * UnsupportedOperationException and set writes through to the array.
     */
    public static final List<String> FILE_TYPE_LIST = Arrays.asList(FILE_TYPE_NAMES);

    /**
     * Holds 71 resource ids, picture_default first and then picture_default_01 to _70, so valid
     * indexes run from 0 to 70.
     */
    public static final int[] DEFAULT_PICTURES = {
            R.drawable.picture_default, R.drawable.picture_default_01,
            R.drawable.picture_default_02, R.drawable.picture_default_03,
            R.drawable.picture_default_04, R.drawable.picture_default_05,
            R.drawable.picture_default_06, R.drawable.picture_default_07,
            R.drawable.picture_default_08, R.drawable.picture_default_09,
            R.drawable.picture_default_10, R.drawable.picture_default_11,
            R.drawable.picture_default_12, R.drawable.picture_default_13,
            R.drawable.picture_default_14, R.drawable.picture_default_15,
            R.drawable.picture_default_16, R.drawable.picture_default_17,
            R.drawable.picture_default_18, R.drawable.picture_default_19,
            R.drawable.picture_default_20, R.drawable.picture_default_21,
            R.drawable.picture_default_22, R.drawable.picture_default_23,
            R.drawable.picture_default_24, R.drawable.picture_default_25,
            R.drawable.picture_default_26, R.drawable.picture_default_27,
            R.drawable.picture_default_28, R.drawable.picture_default_29,
            R.drawable.picture_default_30, R.drawable.picture_default_31,
            R.drawable.picture_default_32, R.drawable.picture_default_33,
            R.drawable.picture_default_34, R.drawable.picture_default_35,
            R.drawable.picture_default_36, R.drawable.picture_default_37,
            R.drawable.picture_default_38, R.drawable.picture_default_39,
            R.drawable.picture_default_40, R.drawable.picture_default_41,
            R.drawable.picture_default_42, R.drawable.picture_default_43,
            R.drawable.picture_default_44, R.drawable.picture_default_45,
            R.drawable.picture_default_46, R.drawable.picture_default_47,
            R.drawable.picture_default_48, R.drawable.picture_default_49,
            R.drawable.picture_default_50, R.drawable.picture_default_51,
            R.drawable.picture_default_52, R.drawable.picture_default_53,
            R.drawable.picture_default_54, R.drawable.picture_default_55,
            R.drawable.picture_default_56, R.drawable.picture_default_57,
            R.drawable.picture_default_58, R.drawable.picture_default_59,
            R.drawable.picture_default_60, R.drawable.picture_default_61,
            R.drawable.picture_default_62, R.drawable.picture_default_63,
            R.drawable.picture_default_64, R.drawable.picture_default_65,
            R.drawable.picture_default_66, R.drawable.picture_default_67,
            R.drawable.picture_default_68, R.drawable.picture_default_69,
            R.drawable.picture_default_70};

    /**
     * The only non-final field here: a process-wide flag that starts true and that any class can
     * change.
     */
    public static boolean IS_ENABLED = true;
}
