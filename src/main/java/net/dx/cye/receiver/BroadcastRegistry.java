/*
 * Wraps one ActionReceiver that can be registered against two filters. The main filter is built by
 * a constructor and addActions. An optional second filter comes from setActions and addDataScheme.
 * On each broadcast, ActionReceiver matches the action and calls the listener set for it, skipping
 * any that is null. Set up the filters before register(), which passes them to the Context, and
 * use unregister() to drop both registrations at once.
 */
package net.dx.cye.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

/**
 * <br/>
 * 注册监听网络连接变化情况。<br/>
 * 集中管理接口。<br/>
 * 
 * 
 */
public class BroadcastRegistry {
    public static final String TAG                             = BroadcastRegistry.class
                                                                       .getSimpleName();

    /** 扫描热点 */
    public static final String ACTION_SCAN_RESULTS             = "net.dx.net.wifi.SCAN_RESULTS";
    /** 设备成为热点或停止热点 */
    public final static String ACTION_WIFI_AP_STATE_CHANGED    = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    /** 家庭信息表更新 */
    public static final String ACTION_HOMEMANAGE_CHANGED       = "net.dx.HOMEMANAGE_CHANGED";
    /** 用户信息更新 */
    public static final String ACTION_USER_CHANGED             = "net.dx.USER_CHANGED";
    /** 热点有连接成功或断开 */
    public final static String ACTION_WIFI_AP_STA_STATUS_CHANGED   = "android.net.wifi.WIFI_AP_STA_STATUS_CHANGED";
    public static final String ACTION_ONLINE_PERSON            = "net.dx.cye.GET_ONLINE_PERSON_NYM";
    /** 共享文件变化 */
    public static final String ACTION_SHARE_FILE_CHANGED       = "net.dx.cye.SHARE_FILE_CHANGED";
    /** 界面变化 */
    public static final String ACTION_UI_CHANGED               = "net.dx.cye.UI_CHANGED_ACTION";

    /**
     * Main filter. It is always registered, and an action added here matches with no data
     * constraint.
     */
    private IntentFilter intentFilter;
    private Context context;

    /**
     * One receiver serves both filters, so a single unregisterReceiver call removes every
     * registration.
     */
    private ActionReceiver actionReceiver;

    private ScanResultListener scanResultListener;
    private ConnectivityListener connectivityListener;
    private HomeKeyListener homeKeyListener;
    private HomeManageListener homeManageListener;
    private UserChangeListener userChangeListener;
    private WifiApStaListener wifiApStaListener;
    private ShareFileListener shareFileListener;
    private UiChangeListener uiChangeListener;

    /**
     * Optional second filter, null until setActions runs. It is kept apart because once a filter
     * has a data scheme, it matches only intents carrying data of that scheme. Keeping the scheme
     * here lets plain actions in the main filter still match.
     */
    private IntentFilter dataFilter;
    private MessageListener messageListener;

    /*package private*/ class ActionReceiver extends BroadcastReceiver {
        // Values of the "reason" extra of the close-system-dialogs broadcast.
        final String REASON_KEY     = "reason";
        final String GLOBAL_ACTIONS = "globalactions";
        final String RECENT_APPS    = "recentapps";
        final String HOME_KEY       = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Branches are checked in order, and only the first matching action is handled.
            // Actions with no branch are ignored.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(REASON_KEY);
                // Reason values other than "homekey" and "recentapps", such as "globalactions",
                // are ignored.
                if (reason != null && homeKeyListener != null) {
                    if (reason.equals(HOME_KEY)) {
                        homeKeyListener.onHomeKey();
                    } else if (reason.equals(RECENT_APPS)) {
                        homeKeyListener.onRecentApps();
                    }
                }
            } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                       || action.equals(ACTION_SCAN_RESULTS)) {
                if (scanResultListener != null) {
                    scanResultListener.onScanResults(intent);
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                       || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                       || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                       || action.equals(ACTION_WIFI_AP_STATE_CHANGED)
                       || action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // Five actions share this one listener, which must read intent.getAction() to tell
                // them apart.
                if (connectivityListener != null) {
                    connectivityListener.onConnectivityChanged(intent);
                }
            } else if (action.equals(ACTION_HOMEMANAGE_CHANGED)) {
                if (homeManageListener != null) {
                    homeManageListener.onHomeManageChanged(intent);
                }
            } else if (action.equals(ACTION_USER_CHANGED)) {
                if (userChangeListener != null) {
                    userChangeListener.onUserChanged(intent);
                }
            } else if (action.equals(ACTION_WIFI_AP_STA_STATUS_CHANGED)) {
                if (wifiApStaListener != null) {
                    wifiApStaListener.onWifiApStaChanged(intent);
                }
            } else if (action.equals(ACTION_SHARE_FILE_CHANGED)) {
                if (shareFileListener != null) {
                    shareFileListener.onShareFileChanged(intent);
                }
            } else if (action.equals(ACTION_UI_CHANGED)) {
                if (uiChangeListener != null) {
                    uiChangeListener.onUiChanged(intent);
                }
            }else if (action.equals("broadcast_notification_msg")) {
                // Only the "user_id" extra is passed on, and it may be null if the sender left it
                // out.
                String sendUid=intent.getStringExtra("user_id");
            	if(messageListener != null){
            		messageListener.onMessage(sendUid);
            	}
            }
        }
    }

    /**
     * Private, so no instance can exist without a Context.
     */
    private BroadcastRegistry() {
    }

    /**
     * 初始化广播注册接受接收器
     * 
     * @param context
     */
    public BroadcastRegistry(Context context) {
        // The same Context is used for both register and unregister.
        this.context = context;
        intentFilter = new IntentFilter();
        actionReceiver = new ActionReceiver();
    }

    /**
     * The filter starts with this one action; addActions can add more.
     */
    public BroadcastRegistry(Context context, String action) {
        this.context = context;
        intentFilter = new IntentFilter(action);
        actionReceiver = new ActionReceiver();
    }

    /**
     * 增加监听拦截的广播
     * 
     * @param actions
     */
    public void addActions(String... actions) {
        for (int i = 0; i < actions.length; i++) {
            intentFilter.addAction(actions[i]);
        }
    }

    /**
     * 监听拦截的广播
     * 
     * @param actions
     */
    public void setActions(String... actions) {
        // Each call replaces the whole data filter, dropping the actions and schemes from earlier
        // calls.
        this.dataFilter = new IntentFilter();
        for (int i = 0; i < actions.length; i++) {
            this.dataFilter.addAction(actions[i]);
        }
    }

    /** 为附加的过滤器增加数据 scheme */
    public void addDataScheme(String scheme) {
        // setActions must run first; until then dataFilter is null and this call throws.
        this.dataFilter.addDataScheme(scheme);
    }

    /**
     * 注册接受
     */
    public void register() {
        // Registers the main filter, then the data filter if one exists. Any
        // IllegalArgumentException is dropped, so the caller gets no sign of failure.
        try {
            if (actionReceiver != null) {
                context.registerReceiver(actionReceiver, intentFilter);
                if (dataFilter != null) {
                    context.registerReceiver(actionReceiver, dataFilter);
                }
            }
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * 取消注册接受
     */
    public void unregister() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered. Catching it means calling this twice, or before register(), has no effect.
        try {
            if (actionReceiver != null) {
                context.unregisterReceiver(actionReceiver);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    /** 扫描结果 */
    public interface ScanResultListener {
        public void onScanResults(Intent intent);
    }

    /**
     * Each listener is read at every broadcast, so it can be set before or after register().
     * Setting it to null stops that dispatch.
     */
    public void setScanResultListener(ScanResultListener listener) {
        this.scanResultListener = listener;
    }

    /** 监听网络连接的变化 */
    public interface ConnectivityListener {
        /**
         * Called for connectivity, Wi-Fi state, network state, AP state and supplicant state
         * actions.
         */
        void onConnectivityChanged(Intent intent);
    }

    public void setConnectivityListener(ConnectivityListener connectivityListener) {
        this.connectivityListener = connectivityListener;
    }

    /** 监听 Wifi AP 连接或断开 */
    public interface WifiApStaListener {
        void onWifiApStaChanged(Intent intent);
    }

    public void setWifiApStaListener(WifiApStaListener listener) {
        this.wifiApStaListener = listener;
    }

    /** 监听Home键 */
    public interface HomeKeyListener {
        /**
         * Called when the close-system-dialogs reason is "homekey".
         */
        void onHomeKey();

        /**
         * Called when the reason is "recentapps".
         */
        void onRecentApps();
    }

    public void setHomeKeyListener(HomeKeyListener homeKeyListener) {
        this.homeKeyListener = homeKeyListener;
    }

    /** 监听HomeManage信息表更新 */
    public interface HomeManageListener {
        void onHomeManageChanged(Intent intent);
    }

    public void setHomeManageListener(HomeManageListener listener) {
        this.homeManageListener = listener;
    }

    /** User更新 */
    public interface UserChangeListener {
        void onUserChanged(Intent intent);
    }

    public void setUserChangeListener(UserChangeListener listener) {
        this.userChangeListener = listener;
    }

    /** 共享文件更新 */
    public interface ShareFileListener {
        void onShareFileChanged(Intent intent);
    }

    public void setShareFileListener(ShareFileListener listener) {
        this.shareFileListener = listener;
    }

    /** 界面更新 */
    public interface UiChangeListener {
        void onUiChanged(Intent intent);
    }

    public void setUiChangeListener(UiChangeListener listener) {
        this.uiChangeListener = listener;
    }

    /**
     * 消息通知
     */
    public static interface MessageListener{
    	/**
    	 * Receives the "user_id" extra of the "broadcast_notification_msg" broadcast.
    	 */
    	public void onMessage(String id);
    }
    
    public void setMessageListener(MessageListener listener){
    	this.messageListener = listener;
    }
}
