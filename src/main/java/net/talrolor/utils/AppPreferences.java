/*
 * Stores and reads the app's settings, cached screen and layout sizes, and read counters in one
 * private SharedPreferences file, through a singleton-style accessor. getInstance binds the static
 * Context and SharedPreferences that every other method reads or writes through, so it must be
 * called before any other method. Getters supply a default when a key is absent, and some size
 * getters fall back to live display metrics. Every setter commits synchronously. The preloaded
 * flag, read once from the UMENG_CHANNEL manifest meta-data, changes the default for whether the
 * user agreement counts as accepted.
 */
package net.talrolor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup.LayoutParams;

public final class AppPreferences {

    /**
     * 文本预置名
     */
    public static final String PREFERENCES_NAME = "net.dx.cye";
    
    /**
     * 引导页版本号的savekey
     */
    public static final String KEY_VERSION_CODE_GUIDE = "sp_version_code_guide";
    
    /**
     * 窗口的宽度
     */
    public static final String KEY_DIALOG_WIDTH = "sp_dialog_width";
    
    /**
     * 屏幕的宽度
     */
    public static final String KEY_SCREEN_WIDTH = "sp_screen_width";
    
    /**
     * 屏幕的高度
     */
    public static final String KEY_SCREEN_HEIGHT = "sp_screen_height";
    
    /**
     * 上部顶部的高度
     */
    public static final String KEY_TOP_HEIGHT = "sp_top_height";
    
    /**
     * 状态栏的高度
     */
    public static final String KEY_STATUSBAR_HEIGHT = "sp_statusbar_height";
    
    /**
     * main底部的tab高度
     */
    public static final String KEY_MAIN_FOOTVIEW_HEIGHT = "sp_main_activity_footview_height";
    
    /**
     * main头view的高度
     */
    public static final String KEY_MAIN_HEADVIEW_HEIGHT = "sp_main_activity_headview_height";
    
    /**
     * MainActivity是否是第一次启动
     */
    public static final String KEY_MAIN_ACTIVITY_FIRST = "sp_main_activity_first";
    
    /**
     * Captive Portal功能打开与否
     */
    public static final String KEY_CAPTIVE_PORTAL_OPEN = "sp_setting_is_open_captive_portal";
    
    /**
     * 后台功能打开与否
     */
    public static final String KEY_BACKGROUNDER_OPEN = "sp_setting_is_open_backgrounder";
    
    
    /**
     * 消息通知打开与否
     */
    public static final String KEY_NEW_MSG_NOTIFICATION_OPEN = "sp_setting_is_open_new_msg_notification";
    
    /**
     * 在线时的消息通知
     */
    public static final String KEY_NEW_MSG_NOTIFICATION_ONLINE = "sp_setting_is_open_new_msg_notification_online";
    
    /**
     * 消息通知时震动
     */
    public static final String KEY_NEW_MSG_VIBRATE_OPEN = "sp_setting_is_open_new_msg_vibrate";
    
    /**
     * 消息通知时响铃
     */
    public static final String KEY_NEW_MSG_RINGING_OPEN = "sp_setting_is_open_new_msg_ringing";
    
    /**
     * 列表分页尺寸
     */
    public static final String KEY_PAGE_SIZE = "sp_setting_page_size";
    
    /**
     * 设置下载成功后是否自动安装
     */
    public static final String KEY_DOWNLOAD_AUTO_INSTALL = "sp_setting_download_success_auto_install";
    
    /**
     * 安装成功后删除apk
     */
    public static final String KEY_INSTALL_DELETE_APK = "sp_setting_install_success_delete_apk";
    
    /**
     * 安装路径
     */
    public static final String KEY_APP_INSTALL_PATH = "sp_setting_app_install_path";
    
    /**
     * 设置网络模式
     */
    public static final String KEY_NETWORK_MODE = "sp_setting_network_mode";
    
    /**
     * 接受过用户使用协议
     */
    public static final String KEY_ACCEPT_USER_AGREEMENT = "sp_accept_user_agreement";
    
    public static final String KEY_NOTIFICATION_HELP = "sp_notification_help";
    
    /**
     *  输入框未完成记录
     */
    public static final String KEY_UNFINISHED_INPUT = "sp_unfinished_input";
    
    /**
     *  通知栏的通行提醒
     */
    public static final String KEY_COMMUNICATION_NOTIFICATION_BAR = "sp_communication_notification_bar";
    
    /**
     * 以下为阅读计数记录
     */
    public static final String KEY_READ_COUNT_APP = "sp_read_count_app";
    public static final String KEY_READ_COUNT_MUSIC = "sp_read_count_music";
    public static final String KEY_READ_COUNT_VIDEO = "sp_read_count_video";
    public static final String KEY_READ_COUNT_PHOTO = "sp_read_count_photo";
    public static final String KEY_READ_COUNT_DOC = "sp_read_count_doc";
    public static final String KEY_READ_COUNT_OTHER = "sp_read_count_other";
    
    public static final int NETWORK_MODE_MOBILE = 1;
    public static final int NETWORK_MODE_WIFI = 2;
    
    /**
     * 显示，充满宽度
     */
    public static final int DIALOG_MODE_FULL = 2;
    
    public static final int PATH_TYPE_DEFAULT = 0;
    public static final int PATH_TYPE_CUSTOM = 1;
    
    static final String TAG = AppPreferences.class.getSimpleName();
    
    public static AppPreferences instance;
    
    /**
     * Static and shared by every object of this class, so rebinding them in getInstance affects
     * objects created earlier too.
     */
    private static SharedPreferences preferences;
    private static Context appContext;
    /**
     * Fixed at construction: true when the UMENG_CHANNEL meta-data value contains "preload".
     */
    private boolean preloaded = false;
    
    /**
     * Calls getUmengChannel, which reads appContext, so appContext must already be set;
     * getInstance does this before calling the constructor.
     */
    private AppPreferences() {
        preloaded = getUmengChannel().contains("preload");
    }
    
    /**
     * While instance is null, each call stores the given context, opens the private preferences
     * file, runs an empty synchronous commit and returns a freshly built object; otherwise it
     * returns instance.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            appContext = context;
            preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            preferences.edit().commit();
            return new AppPreferences();
        }
        
        return instance;
    }
    
    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
    
    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }
    
    /**
     * The default is an int and is widened to long before it is passed to SharedPreferences.
     */
    public long getLong(String key, int defValue) {
        return preferences.getLong(key, defValue);
    }
    
    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }
    
    /**
     * Each setter opens its own editor and uses commit, so the write finishes on the calling
     * thread before returning; the boolean result of commit is ignored.
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
    
    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }
    
    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
    
    public void putBoolean2(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
    
    /**
     * Only delegates to putBoolean2; both write the same key in the same way.
     */
    public void putBoolean(String key, boolean value) {
        putBoolean2(key, value);
    }
    
    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
    
    public boolean isPreloaded() {
        return preloaded;
    }

    /**
     * A stored 0 means unset. With mode true the method returns WRAP_CONTENT and stores nothing.
     * With mode false it stores 90% of the display width, truncated: 1080 px gives
     * (int)(1080*0.90) = 972. After that, calls with either mode return 972 from preferences.
     */
    public int getDialogWidth(boolean mode) {
        int d_width = getInt(KEY_DIALOG_WIDTH,0);
        if(0 == d_width){
            if(mode){
                d_width = LayoutParams.WRAP_CONTENT;
            }else{
                d_width = (int)(appContext.getResources().getDisplayMetrics().widthPixels*0.90);
                putInt(KEY_DIALOG_WIDTH,d_width);
            }
        }
        return d_width;
    }
    
    /**
     * Shorthand for getInt(key, 0), so a missing key and a stored 0 read the same.
     */
    public int getInt(String key){
        return getInt(key,0);
    }
    
    /**
     * Falls back to the current display width when no value is stored, but does not save it, so a
     * later change to the display metrics is picked up until a value is stored.
     */
    public int getScreenWidth(){
        int width = getInt(KEY_SCREEN_WIDTH,0);
        if(0 == width){
            width = appContext.getResources().getDisplayMetrics().widthPixels;
        }
        return width;
    }
    
    /**
     * Same fallback as getScreenWidth, using the display height; the result is also logged.
     */
    public int getScreenHeight(){
        int height = getInt(KEY_SCREEN_HEIGHT,0);
        if(0 == height){
            height = appContext.getResources().getDisplayMetrics().heightPixels;
        }
        Log.e(TAG, "getScreenHeight() "+height);
        return height;
    }
    
    /**
     * Returns 0 until some caller stores KEY_TOP_HEIGHT; there is no display fallback here.
     */
    public int getTopHeight(){
        int height = getInt(KEY_TOP_HEIGHT,0);
        Log.e(TAG, "getTopHeight() "+height);
        return height;
    }
    
    /**
     * Status bar height as saved by BaseActivity; 0 until saved.
     */
    public int getTopOffset(){
        return getInt(KEY_STATUSBAR_HEIGHT,0);
    }
    
    /**
     * Height of the main tab bar (foot view); 0 until saved.
     */
    public int getNavigationHeight(){
        return getFootViewHeight();
    }
    
    /**
     * Height of the top bar that holds the back button; 0 until saved.
     */
    public int getBackButtonHeight(){
        return getTopHeight();
    }
    
    /**
     * Logs and returns the stored head view height, 0 when unset.
     */
    public int getHeadViewHeight(){
        int height = getInt(KEY_MAIN_HEADVIEW_HEIGHT,0);
        Log.e(TAG, "getMainHeadViewHeight() "+height);
        return height;
    }
    
    /**
     * getNavigationHeight also reads through this method, so both return the same stored value.
     */
    public int getFootViewHeight(){
        int height = getInt(KEY_MAIN_FOOTVIEW_HEIGHT,0);
        Log.e(TAG, "getMainFootViewHeight() "+height);
        return height;
    }
    
    // 默认打开
    public boolean isCaptivePortalOpen() {
        return getBoolean(KEY_CAPTIVE_PORTAL_OPEN, true);
    }
    
    /**
     * The free-flow server is the captive portal, so it follows that setting.
     */
    public boolean isFreeflowEnabled() {
        return isCaptivePortalOpen();
    }
    
    /**
     * Defaults to off, unlike the captive portal and message-notification switches, which default
     * to on.
     */
    public boolean isBackgrounderOpen() {
    	return getBoolean(KEY_BACKGROUNDER_OPEN, false);
    }

    // 默认打开
    public boolean isNewMsgNotificationOpen() {
        return getBoolean(KEY_NEW_MSG_NOTIFICATION_OPEN, true);
    }
    
    public boolean isNewMsgNotificationOnline() {
        return getBoolean(KEY_NEW_MSG_NOTIFICATION_ONLINE, true);
    }
    
    /**
     * Alias of isNewMsgNotificationOnline; both read the same key with the same default true.
     */
    public boolean isNewMsgNotificationOnlineOpen() {
        return isNewMsgNotificationOnline();
    }
    
    public boolean isNewMsgRingingOpen() {
        return getBoolean(KEY_NEW_MSG_RINGING_OPEN, true);
    }
    
    /**
     * Vibration defaults to off while ringing defaults to on.
     */
    public boolean isNewMsgVibrateOpen() {
        return getBoolean(KEY_NEW_MSG_VIBRATE_OPEN, false);
    }
    
    /**
     * Returns 10 when no page size has been stored.
     */
    public int getPageSize() {
        return getInt(KEY_PAGE_SIZE, 10);
    }
    
    public boolean isAutoInstallEnabled() {
        return getBoolean(KEY_DOWNLOAD_AUTO_INSTALL, false);
    }
    
    /**
     * Defaults to true, so the APK is deleted after installation unless the user has stored false.
     */
    public boolean isInstallDeleteApk() {
        return getBoolean(KEY_INSTALL_DELETE_APK, true);
    }
    
    /**
     * Returns PATH_TYPE_DEFAULT (0) when unset; the stored value is expected to be
     * PATH_TYPE_DEFAULT or PATH_TYPE_CUSTOM.
     */
    public int getAppInstallPath() {
        return getInt(KEY_APP_INSTALL_PATH, PATH_TYPE_DEFAULT);
    }
    
    /**
     * Defaults to NETWORK_MODE_MOBILE, so isWifiNetworkMode is false until NETWORK_MODE_WIFI (2)
     * is stored.
     */
    public int getNetworkMode() {
        return getInt(KEY_NETWORK_MODE, NETWORK_MODE_MOBILE);
    }
    
    public boolean isWifiNetworkMode() {
        return getNetworkMode() == NETWORK_MODE_WIFI;
    }
    
    /**
     * 预装版本默认未接受用户协议
     */
    public boolean isUserAgreementAccepted() {
        // An explicitly stored value wins; without one, a non-preloaded build counts as accepted
        // and a preloaded build does not.
        return getBoolean(KEY_ACCEPT_USER_AGREEMENT, !preloaded);
    }
    
    /**
     * The agreement checkbox is shown until the agreement is accepted.
     */
    public boolean isAgreementEnabled() {
        return !isUserAgreementAccepted();
    }
    
    /**
     * Reads the UMENG_CHANNEL string from the application's manifest meta-data; any exception
     * during the lookup is swallowed and the empty string is returned instead.
     */
    public String getUmengChannel() {
        String umengChannel = "";
        try {
            ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            umengChannel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
        }
        return umengChannel;
    }
    
}
