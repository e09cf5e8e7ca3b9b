/*
 * Runs the app's networking mode as a singleton state machine with three states: offline, hotspot
 * (AP) room and router network. setCurrentState tears down the other mode and starts the requested
 * one. The user queries and saveUser dispatch on the current state to either the RoomManage member
 * map or the UserCache, and add the local user where a full list is wanted. Connectivity
 * broadcasts arrive through onConnectivityChanged, which refreshes the local IP and closes router
 * mode when Wi-Fi drops. The routeManageOpen flag is shared by both modes, and each close method
 * only tears down while it is set.
 */
package net.dx.cye.helper;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.CrashApplication;
import net.dx.cye.bean.UserInfoBean;
import net.dx.chat.comm.CommHelper;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.FileManager;
import net.dx.cye.receiver.BroadcastRegistry;
import net.daltarix.utils.ImageLoader;
import net.talrolor.utils.AppPreferences;
import net.talrolor.utils.Logger;
import net.talrolor.utils.ZWifiApUtil;

public class ManageCenter implements BroadcastRegistry.ConnectivityListener {

    private static final String TAG = ManageCenter.class.getSimpleName();

    /**
     * Read by every dispatch method. It changes only at the end of setCurrentState, so during a
     * transition the branches still see the previous value.
     */
    private STATE state = STATE.OFFLINE_STATE; // 状态
    /**
     * Set by both initRouteManage and initApManage and cleared by both close methods, so it tracks
     * whichever mode was last opened, not router mode alone.
     */
    private boolean routeManageOpen = false;// 路由模式数据初始化状态
    AppPreferences preferences = null;

    public static enum STATE {
        OFFLINE_STATE, // 离线状态
        AP_STATE, // 热点模式
        ROUTE_STATE// 路由模式
    }

    public STATE getCurrentState() {
        Logger.d(TAG, "getCurrentState=" + state);
        return state;
    }

    /**
     * The mode switch runs before the field is assigned, so the branches can compare against the
     * previous state. For example, going from ROUTE_STATE to AP_STATE first closes router mode and
     * then starts AP mode.
     */
    public void setCurrentState(STATE state) {
        Logger.d(TAG, "setCurrentState=" + state);
        // The preference defaults to true, so the first state change sends the help message and
        // then stores false, and later calls skip it.
        if (preferences.getBoolean("sp_notification_help", true)) {
            commManager.sendHelpMsg();
            preferences.putBoolean2("sp_notification_help", false);
        }

        switch (state) {
            case OFFLINE_STATE:
                // Pending image loads are cancelled only when leaving a connected mode, not on a
                // repeated offline request.
                if (this.state != STATE.OFFLINE_STATE) {
                    ImageLoader.getInstance(app).cancelPendingViews();
                }
                break;
            case AP_STATE:
                // Route mode is torn down before AP mode starts. closeRouteManage calls
                // setCurrentState(OFFLINE_STATE) again, which briefly sets the state to offline
                // before the assignment below overwrites it.
                if (this.state == STATE.ROUTE_STATE) {
                    closeRouteManage();
                }
                initApManage();
                break;
            case ROUTE_STATE:
                // Mirrors the AP case: an open hotspot room is left before router mode starts.
                // From OFFLINE_STATE or ROUTE_STATE the init runs without a prior close.
                if (this.state == STATE.AP_STATE) {
                    closeApManage();
                }
                initRouteManage();
                break;
        }

        this.state = state;
    }

    public static ManageCenter instance = null;

    public UserCache routeManager;
    public RoomManage apManager;
    public WifiHomeHelper hotspotManager;
    public CommHelper commManager;
    private UserInfoBean localUser;
    private CrashApplication app;
    private FileManager fileManager;
    private BroadcastRegistry wifiReceiver;

    /**
     * Lazily creates the single instance. release() clears it, so the next call builds a fresh
     * manager with new sub-managers.
     */
    public static synchronized ManageCenter getInstance() {
        if (instance == null) {
            instance = new ManageCenter();
        }
        return instance;
    }

    /**
     * Wires the sub-managers together and sets this object as the connectivity listener. The
     * receiver itself is registered later, in initRouteManage.
     */
    private ManageCenter() {
        Logger.d(TAG, "ManageCenter()");
        this.app = CrashApplication.getInstance();
        preferences = app.preferences;
        localUser = app.getLocalUser();
        routeManager = new UserCache();
        apManager = new RoomManage();
        wifiReceiver = new BroadcastRegistry(app);
        wifiReceiver.addActions(WifiManager.WIFI_STATE_CHANGED_ACTION, ConnectivityManager.CONNECTIVITY_ACTION);
        wifiReceiver.setConnectivityListener(this);
        hotspotManager = WifiHomeHelper.getInstance();
        commManager = CommHelper.getInstance(app, this);
        // Seeds the local user's address from the current Wi-Fi interface; onConnectivityChanged
        // refreshes it on each Wi-Fi connect.
        localUser.ip = hotspotManager.getIp();
        fileManager = FileManager.getInstance();
        fileManager.init();

        // Both managers report user changes to the same CommHelper, which was also given this
        // instance when it was obtained.
        routeManager.setListener(commManager);
        apManager.setCommManager(commManager);
    }

    /**
     * Order matters: the receiver is registered before the server starts, and the user info is
     * broadcast before heartbeats begin. The flag lets closeRouteManage know there is something
     * to tear down.
     */
    private void initRouteManage() {
        Logger.d(TAG, "initRouteManage()");
        wifiReceiver.register();
        routeManager.clearUsers();
        commManager.start();
        commManager.startServer();
        commManager.broadcastUserInfo();
        commManager.startHeartbeat();
        routeManageOpen = true;
    }

    /**
     * Host mode is chosen from the live hotspot state: if this device's AP is enabled it owns the
     * room, otherwise it joins one as a guest. Unlike router mode, no server or heartbeat is
     * started here.
     */
    private void initApManage() {
        ZWifiApUtil.WIFI_AP_STATE apState = hotspotManager.getApState();
        if (apState == ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
            apManager.setHostMode(true);
        } else {
            apManager.setHostMode(false);
        }
        apManager.clearMembers();
        commManager.start();
        routeManageOpen = true;
    }

    /**
     * Returns remote users only. In OFFLINE_STATE the result is an empty list rather than null.
     */
    public List<UserInfoBean> getOnlineUsers() {
        List<UserInfoBean> userList = new ArrayList<UserInfoBean>();
        switch (state) {
            case OFFLINE_STATE:

                break;
            case AP_STATE:
                userList = apManager.getMemberList();
                break;
            case ROUTE_STATE:
                userList = routeManager.getUsers();
                break;
        }
        return userList;
    }

    /**
     * Same as getOnlineUsers, with the local user appended at the end. The add goes into the list
     * returned by the sub-manager.
     */
    public synchronized List<UserInfoBean> getAllUsers() {

        List<UserInfoBean> userList = new ArrayList<UserInfoBean>();
        switch (state) {
            case OFFLINE_STATE:

                break;
            case AP_STATE:
                userList = apManager.getMemberList();
                userList.add(localUser);
                break;
            case ROUTE_STATE:
                userList = routeManager.getUsers();
                userList.add(localUser);
                break;
        }
        return userList;
    }

    public UserInfoBean getUser(String userId) {
        UserInfoBean user = null;
        // The package name serves as the local user's id, so that lookup resolves without
        // consulting either mode.
        if (AppConfig.APP_PACKAGE_NAME.equals(userId)) {
            user = localUser;
        } else {
            switch (state) {
                case OFFLINE_STATE:

                    break;
                case AP_STATE:
                    user = apManager.getMember(userId);
                    break;
                case ROUTE_STATE:
                    user = routeManager.getUser(userId);
                    break;
            }
        }
        return user;
    }

    /**
     * Outside a connected mode the update is dropped. Otherwise the change broadcast follows the
     * store, so receivers read the updated entry.
     */
    public void saveUser(UserInfoBean user) {
        switch (state) {
            case OFFLINE_STATE:

                break;
            case AP_STATE:
                apManager.updateMember(user);
                app.sendBroadcast(new Intent("net.dx.HOMEMANAGE_CHANGED"));
                break;
            case ROUTE_STATE:
                routeManager.updateUser(user);
                app.sendBroadcast(new Intent("net.dx.HOMEMANAGE_CHANGED"));
                break;
        }
    }

    public UserInfoBean getLocalUser() {
        return localUser;
    }

    @Override
    public void onConnectivityChanged(Intent intent) {

        // WIFI热点监听
        if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
            ZWifiApUtil.WIFI_AP_STATE apState = hotspotManager.getApState();
            switch (apState) {
                case WIFI_AP_STATE_DISABLED:
                    Logger.d(TAG, "热点关闭了");
                    break;
                default:
                    break;
            }
        }

        // wifi监听
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            switch (wifiState) {
                default:
                    break;
            }
        }

        // 网络连接变化监听
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {// 网络变化之后
            Parcelable parcelableExtra = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (parcelableExtra != null) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                int networkType = networkInfo.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    NetworkInfo.State state = networkInfo.getState();
                    // A Wi-Fi connect refreshes the local IP. A disconnect in any mode other than
                    // AP closes router mode, but only if no network name is still reported.
                    switch (state) {
                        case CONNECTED: // 网络连接上
                            localUser.ip = hotspotManager.getIp();

                            break;
                        case DISCONNECTED: // 网络断开连接
                            if (this.state != STATE.AP_STATE) {
                                if (TextUtils.isEmpty(hotspotManager.getCurrentSsid())) {
                                    Logger.d(TAG, "CONNECTIVITY_ACTION closeRouteManage()");
                                    closeRouteManage();
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Tears down whichever mode is active, then the receiver, file manager and comm helper. After
     * this the instance must not be reused, because routeManager and apManager are null.
     */
    public void release() {
        switch (state) {
            case OFFLINE_STATE:

                break;
            case AP_STATE:
                closeApManage();
                break;
            case ROUTE_STATE:
                closeRouteManage();
                break;
        }

        wifiReceiver.unregister();
        fileManager.release();
        commManager.onDestroy();

        routeManager = null;
        apManager = null;
        instance = null;
    }

    /**
     * The first step moves the state to offline through setCurrentState, which also cancels
     * pending image loads. Heartbeats stop before the cancel message goes out, and the server
     * stops after it. When the flag is already false, the method only clears it again.
     */
    private void closeRouteManage() {
        if (routeManageOpen) {
            setCurrentState(STATE.OFFLINE_STATE);
            commManager.stopHeartbeat();
            commManager.sendCancelToAll();
            commManager.stopServer();
            commManager.stop();
            routeManager.clearUsers();
            Logger.d(TAG, "closeRouteManage");
        }
        routeManageOpen = false;
    }

    /**
     * Like closeRouteManage, this tears down only while the flag is set. A device hosting the
     * hotspot resets it, while a guest cancels any pending join instead.
     */
    private void closeApManage() {
        if (routeManageOpen) {
            setCurrentState(STATE.OFFLINE_STATE);
            commManager.stop();
            apManager.leaveRoom();
            ZWifiApUtil.WIFI_AP_STATE apState = hotspotManager.getApState();
            if (apState == ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
                hotspotManager.reset();
            } else {
                hotspotManager.cancelJoinHomes();
            }
        }
        routeManageOpen = false;
    }
}
