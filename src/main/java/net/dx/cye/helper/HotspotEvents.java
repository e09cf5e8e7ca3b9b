package net.dx.cye.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.Timer;

import net.dx.groupshare.CrashApplication;
import net.talrolor.utils.Logger;
import net.talrolor.utils.ZWifiApUtil;

/**
 * The Wi-Fi and hotspot engine behind WifiHomeHelper: joins networks, starts and stops the
 * hotspot, reports its state to the join callback, polls its stations with ClientWatchTask and
 * keeps Wi-Fi scans going with ScanHelper.
 */
public class HotspotEvents {

    static final String TAG = HotspotEvents.class.getSimpleName();
    private static HotspotEvents instance;

    ZWifiApUtil apUtil;
    WifiManager wifiManager;
    private Context context;
    private JoinCallback joinCallback;
    private ConnectCallback connectCallback;
    private StateListener stateListener;
    private Listener listener;
    private Timer apTimer;
    private ScanHelper scanHelper;

    public static synchronized HotspotEvents getInstance() {
        if (instance == null) {
            instance = new HotspotEvents();
        }
        return instance;
    }

    private HotspotEvents() {
        context = CrashApplication.getInstance();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        apUtil = new ZWifiApUtil(context);
        scanHelper = new ScanHelper(this);
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(new StateReceiver(), filter);
        scanHelper.scan();
    }

    /** The SSID of the Wi-Fi network joined, without quotes; empty when none. */
    public String getCurrentSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null || info.getNetworkId() == -1) {
            return "";
        }
        return info.getSSID().replace("\"", "");
    }

    /** This device's address on the Wi-Fi network; empty when it has none. */
    public String getIp() {
        WifiInfo info = wifiManager.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return "";
        }
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    /** The open hotspot configuration for this SSID. */
    public WifiConfiguration prepareConfiguration(String ssid) {
        return apUtil.createOpenConfig(ssid);
    }

    /** Starts the hotspot with this configuration; a failed start is reported as FAILED. */
    public void applyConfiguration(WifiConfiguration configuration) {
        if (!apUtil.setWifiApEnabled(configuration, true)) {
            Logger.d(TAG, "setWifiApEnabled failed");
            if (joinCallback != null) {
                joinCallback.onApStateChanged(ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_FAILED);
            }
        }
    }

    /** The saved network with this SSID, or null. */
    public WifiConfiguration getConfiguration(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration conf : configs) {
                if (conf.SSID != null && conf.SSID.replace("\"", "").equals(ssid)) {
                    return conf;
                }
            }
        }
        return null;
    }

    public boolean connect(WifiConfiguration configuration) {
        int networkId = configuration.networkId;
        if (networkId == -1) {
            networkId = wifiManager.addNetwork(configuration);
        }
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    public void removeNetwork(int networkId) {
        wifiManager.removeNetwork(networkId);
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    /** Turns the hotspot off and stops watching its stations. */
    public void reset() {
        stopAp();
    }

    /** Turns the hotspot off, and Wi-Fi, which the hotspot turned off, on again. */
    public void stopAp() {
        stopApMonitor();
        if (apUtil.isWifiApEnabled()) {
            apUtil.setWifiApEnabled(apUtil.getWifiApConfiguration(), false);
            wifiManager.setWifiEnabled(true);
        }
    }

    /** Polls the hotspot's stations every 2 s while it is on. */
    public synchronized void startApMonitor() {
        if (apTimer == null) {
            apTimer = new Timer();
            apTimer.schedule(new ClientWatchTask(this), 0, 2000);
        }
    }

    private synchronized void stopApMonitor() {
        if (apTimer != null) {
            apTimer.cancel();
            apTimer = null;
        }
    }

    public ZWifiApUtil.WIFI_AP_STATE getApState() {
        return apUtil.getWifiApState();
    }

    public boolean isApEnabled() {
        return apUtil.isWifiApEnabled();
    }

    public void setJoinCallback(JoinCallback callback) {
        this.joinCallback = callback;
    }

    public void setConnectCallback(ConnectCallback callback) {
        this.connectCallback = callback;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /** The stations already on the hotspot are reported to the new listener too. */
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
        if (apTimer != null) {
            stopApMonitor();
            startApMonitor();
        }
    }

    void onClientChanged(boolean online, ZWifiApUtil.ClientScanResult client) {
        if (listener != null) {
            listener.onStationChanged(online, client);
        }
    }

    void onApDisabled() {
        stopApMonitor();
    }

    class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                scanHelper.scan();
                return;
            }
            ZWifiApUtil.WIFI_AP_STATE state = getApState();
            Logger.d(TAG, "AP state=" + state);
            if (state == ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
                startApMonitor();
            }
            if (joinCallback != null) {
                joinCallback.onApStateChanged(state);
            }
        }
    }

    /** Starts the next Wi-Fi scan 3 s after the last results, one at a time. */
    static class ScanHelper {
        final HotspotEvents hotspotEvents;
        Thread pendingScan;

        ScanHelper(HotspotEvents events) {
            hotspotEvents = events;
        }

        synchronized void scan() {
            if (pendingScan == null) {
                pendingScan = new Thread(new DelayedScanTask(this));
                pendingScan.start();
            }
        }
    }

    public interface JoinCallback {
        void onApStateChanged(ZWifiApUtil.WIFI_AP_STATE state);
    }

    /** Set by connectTo; no code in the tree implements or calls it. */
    public interface ConnectCallback {
    }

    /** Set by setStateListener; no code in the tree implements or calls it. */
    public interface StateListener {
    }

    /** Told when a station joins or leaves the hotspot (RoomManage in host mode). */
    public interface Listener {
        void onStationChanged(boolean created, ZWifiApUtil.Station station);
    }
}
