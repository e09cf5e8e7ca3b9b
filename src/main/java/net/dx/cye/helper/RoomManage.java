/*
 * Keeps the member list of a hotspot room, either as its host (this device runs the hotspot) or as
 * a guest joined to one. The host learns of stations through onStationChanged and asks each new
 * one for its user info, while guests receive the whole list through syncMembers. Every add,
 * remove or sync is reported to the CommHelper and announced with an app broadcast. Wi-Fi
 * broadcasts end the session when the host's hotspot or a guest's Wi-Fi goes away. setCommManager
 * has to be called before members are added or removed, since those paths call it directly.
 */
package net.dx.cye.helper;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dx.common.util.map.ChunkMap;
import net.dx.groupshare.CrashApplication;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.IntentKeys;
import net.dx.chat.comm.CommHelper;
import net.dx.cye.receiver.BroadcastRegistry;
import net.talrolor.utils.Logger;
import net.talrolor.utils.ZWifiApUtil;

public class RoomManage implements HotspotEvents.Listener,
        BroadcastRegistry.ConnectivityListener {

    /**
     * The hotspot gateway's address; the system property net.dx.hotspot_ip points it elsewhere.
     */
    public static String hotspotIp = System.getProperty("net.dx.hotspot_ip", IntentKeys.HOTSPOT_DEFAULT_IP);

    private static final String TAG = RoomManage.class.getSimpleName();
    private CrashApplication app = CrashApplication.getInstance();
    public UserInfoBean localUser = null;
    /**
     * Holds remote members keyed by user id; getMembers merges the local user in on top.
     */
    private Map<String, UserInfoBean> members;// 房间内所有人成员
    private WifiHomeHelper hotspotManager = null;
    private BroadcastRegistry wifiReceiver;
    /**
     * Set through setHostMode and cleared by closeRoom. It selects which Wi-Fi events end the
     * session and whether syncMembers is accepted.
     */
    private boolean hostMode;// 创建者模式

    protected RoomManage() {
        this.localUser = CrashApplication.getInstance().getLocalUser();
        hotspotManager = WifiHomeHelper.getInstance();
        wifiReceiver = new BroadcastRegistry(app);
        wifiReceiver.addActions(
                WifiManager.NETWORK_STATE_CHANGED_ACTION,
                WifiManager.WIFI_STATE_CHANGED_ACTION,
                ConnectivityManager.CONNECTIVITY_ACTION,
                "android.net.wifi.WIFI_AP_STATE_CHANGED");
        wifiReceiver.setConnectivityListener(this);
        members = new ChunkMap<String, UserInfoBean>();
    }

    private CommHelper commManager;

    public void setCommManager(CommHelper commManager) {
        this.commManager = commManager;
    }

    public UserInfoBean getLocalUser() {
        return localUser;
    }

    public boolean isHostMode() {
        return hostMode;
    }

    // 创建者模式
    public void setHostMode(boolean isCreator) {
        // Host mode moves the local user to the hotspot address and subscribes to station events;
        // guest mode keeps the current IP. The receiver is registered in both cases.
        this.hostMode = isCreator;
        if (isCreator) {
            localUser.isHost = true;
            localUser.ip = hotspotIp;
            Logger.d(TAG, "创建房间模式");
            hotspotManager.setWifiListener(this);
        } else {
            localUser.isHost = false;
            Logger.d(TAG, "加入房间模式");
        }
        wifiReceiver.register();
    }

    // 通知监听者用户变化
    public void notifyUserJoined(UserInfoBean user) {
        if (listener != null)
            listener.onUserChanged(user);
    }

    public interface RoomListener {

        void onUserChanged(UserInfoBean user);
    }

    private RoomListener listener;

    // 监听用户上线下线
    public void setListener(RoomListener l) {
        this.listener = l;
    }

    // 同步所有用户
    public synchronized void syncMembers(Map<String, UserInfoBean> members) {
        // Only guests accept a full list; a host builds its own from station events. The existing
        // list is cleared first, so members missing from the new map drop out.
        if (!hostMode) {
            clearMembers();
            this.members.putAll(members);
            commManager.notifyUsersOnline(members, true);
            app.sendBroadcast(new Intent("net.dx.HOMEMANAGE_CHANGED"));
        }
    }

    // 用户改变了
    public void updateMember(UserInfoBean member) {
        // A new member gets a heartbeat stamp and goes through addMember, which notifies and
        // broadcasts. An existing one is updated in place and has its heartbeat refreshed, with no
        // broadcast here.
        UserInfoBean u = members.get(member.id);
        if (u == null) {
            member.heartbeat = System.currentTimeMillis();
            addMember(member);
        } else {
            u.setNewValues(member);
            u.heartbeat = System.currentTimeMillis();
        }
    }

    // 通知用户改变
    public void sendUserChanged(String userId, boolean offlining) {
        Intent intent = new Intent("net.dx.USER_CHANGED");
        intent.putExtra("UserId", userId);
        // The flag travels under the extra key LocalUser. leaveRoom and onHotspotLost both send
        // true for the local user.
        intent.putExtra("LocalUser", offlining);
        app.sendBroadcast(intent);
    }

    // 添加用户
    private synchronized void addMember(UserInfoBean member) {
        // Each newly added member starts with an empty ShareInfoBean, replacing any it arrived
        // with.
        member.setShareInfoBean(new ShareInfoBean());
        members.put(member.id, member);
        commManager.notifyUserOnline(member, true);
        app.sendBroadcast(new Intent("net.dx.HOMEMANAGE_CHANGED"));
    }

    // 删除用户
    public synchronized UserInfoBean removeMember(String userId) {
        // Returns null when the id is unknown, and in that case nothing is notified or broadcast.
        UserInfoBean member = members.remove(userId);
        if (member != null) {
            commManager.notifyUserOnline(member, false);
            app.sendBroadcast(new Intent("net.dx.HOMEMANAGE_CHANGED"));
            app.sendBroadcast(new Intent("net.dx.cye.SHARE_FILE_CHANGED"));
        }
        return member;
    }

    // 获取用户
    public synchronized Map<String, UserInfoBean> getMembers() {
        Map<String, UserInfoBean> res = new ChunkMap<String, UserInfoBean>();
        // The local user is put first, so a member stored under the same id would replace it in
        // the copy.
        res.put(localUser.id, localUser);
        res.putAll(members);
        return res;
    }

    // 获取用户列表
    public synchronized List<UserInfoBean> getMemberList() {
        // A new list holding the remote members only; the local user is not included.
        List<UserInfoBean> members = new ArrayList<UserInfoBean>();
        for (Map.Entry<String, UserInfoBean> member : this.members.entrySet()) {
            members.add(member.getValue());
        }

        return members;
    }

    // 获取指定用户
    public UserInfoBean getMember(String id) {
        return members.get(id);
    }

    // 列表清除
    public void clearMembers() {
        members.clear();
    }

    // 离开房间
    public void leaveRoom() {
        // The offline broadcast goes out before the room is closed.
        sendUserChanged(localUser.id, true);
        closeRoom();
    }

    // 关闭房间
    public void closeRoom() {
        clearMembers();
        // Clears host state without sending per-member offline notices.
        hotspotManager.setWifiListener(null);
        wifiReceiver.unregister();
        hostMode = false;
    }

    @Override
    public void onConnectivityChanged(Intent intent) {

        // WIFI热点监听
        if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
            ZWifiApUtil.WIFI_AP_STATE apState = hotspotManager.getApState();
            switch (apState) {
                case WIFI_AP_STATE_DISABLED:
                    // A host ends the session only on hotspot loss, while guests end it when Wi-Fi
                    // is switched off or disconnected below.
                    if (hostMode) {
                        onHotspotLost(hostMode);
                        Logger.d(TAG, "热点关闭了");
                    }
                    break;
                default:
                    break;
            }
        }

        // wifi监听
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    if (!hostMode) {
                        Logger.d(TAG, "wifi关闭了");
                        onHotspotLost(hostMode);
                    }
                    break;
                default:
                    break;
            }
        }
        // 网络连接变化监听
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            Parcelable parcelableExtra = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (parcelableExtra != null) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                int networkType = networkInfo.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    NetworkInfo.State state = networkInfo.getState();
                    switch (state) {
                        case DISCONNECTED: // 网络断开连接
                            if (!hostMode) {
                                Logger.d(TAG, "连接断开了");
                                onHotspotLost(hostMode);
                            }
                            break;
                    }
                }
            }
        }
    }

    private void onHotspotLost(boolean hostMode) {

        // Unregistering stops further Wi-Fi events for this session, then the local user is
        // announced as offline. The member map and hostMode are left as they are.
        wifiReceiver.unregister();
        sendUserChanged(localUser.id, true);
    }

    // AP模式热点事件处理
    @Override
    public void onStationChanged(boolean created, ZWifiApUtil.Station station) {
        // Only hosts track stations, and a station's MAC maps to a member id. A known member
        // disconnecting is removed and passed to the listener. An unknown station connecting is
        // only asked for its user info by IP and is not added here. Other combinations are
        // ignored.
        if (hostMode) {
            String id = UserInfoBean.macAddress2Id(station.macAddress);
            if (members.containsKey(UserInfoBean.macAddress2Id(station.macAddress))) {
                if (!created) {
                    // 激活的房间成员下线了
                    UserInfoBean member = removeMember(id);
                    notifyUserJoined(member);
                }
            } else {
                if (created) {
                    commManager.requestUserOnline(station.ip);
                }
            }
        }
    }
}
