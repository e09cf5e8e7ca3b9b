package net.dx.device;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's Wi-Fi radio and hotspot. SDK 35's WifiManager no longer has the hidden
 * methods that ZWifiApUtil finds by reflection: this WifiManager adds setWifiApEnabled and answers
 * getWifiApState, isWifiApEnabled and getWifiApConfiguration from the hotspot it keeps, sending
 * android.net.wifi.WIFI_AP_STATE_CHANGED (ENABLING then ENABLED, DISABLING then DISABLED) as a device does.
 * The air is a folder that the phones on one machine share: a hotspot that is on is the file BSSID.ap
 * there, holding its SSID and the path of its station table. A scan lists the other phones' hotspots;
 * enabling a configured network that is on the air joins it a moment later, with this phone's own
 * address and MAC, and adds this phone's line to that hotspot's station table (which keeps it, as an
 * ARP table does). Joining, and Wi-Fi going off or on again (back to the last network), send
 * NETWORK_STATE_CHANGED and CONNECTIVITY_ACTION as a phone does. Installed as the wifi service by the
 * start and the tests; the rest of WifiManager is left to the platform (Robolectric's ShadowWifiManager).
 */
public class HotspotWifiManager extends WifiManager {

    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;

    private final Context context;
    private final Handler handler;
    private final File air;
    private final String mac;
    private final String ip;
    private final File stations;
    private volatile int apState = WIFI_AP_STATE_DISABLED;
    private WifiConfiguration apConfiguration;
    private WifiInfo connection;
    private WifiInfo last;

    /**
     * A phone with this MAC and address on Wi-Fi, on the air of this folder; its hotspot's stations are
     * listed in the file stations.
     */
    public HotspotWifiManager(Context context, File air, String mac, String ip, File stations) {
        super(context, new IWifiManager.Default(), Looper.getMainLooper());
        this.context = context;
        this.air = air;
        this.mac = mac;
        this.ip = ip;
        this.stations = stations;
        handler = new Handler(Looper.getMainLooper());
        apConfiguration = new WifiConfiguration();
        apConfiguration.SSID = "AndroidAP";
        connection = new WifiInfo();
        connection.setMacAddress(mac);
    }

    public boolean setWifiApEnabled(WifiConfiguration configuration, boolean enabled) {
        if (enabled) {
            if (configuration != null) {
                apConfiguration = configuration;
            }
            changeState(WIFI_AP_STATE_ENABLING);
            later(WIFI_AP_STATE_ENABLED);
        } else {
            changeState(WIFI_AP_STATE_DISABLING);
            later(WIFI_AP_STATE_DISABLED);
        }
        return true;
    }

    @Override
    public int getWifiApState() {
        return apState;
    }

    @Override
    public boolean isWifiApEnabled() {
        return apState == WIFI_AP_STATE_ENABLED;
    }

    @Override
    public WifiConfiguration getWifiApConfiguration() {
        return apConfiguration;
    }

    @Override
    public WifiInfo getConnectionInfo() {
        return connection;
    }

    /** The hotspots of the other phones that are on. */
    @Override
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = new ArrayList<ScanResult>();
        File[] hotspots = air.listFiles((dir, name) -> name.endsWith(".ap"));
        for (int i = 0; hotspots != null && i < hotspots.length; i++) {
            String bssid = hotspots[i].getName().replace(".ap", "");
            List<String> hotspot = read(hotspots[i]);
            if (!bssid.equals(mac) && hotspot.size() == 2) {
                ScanResult result = new ScanResult();
                result.SSID = hotspot.get(0);
                result.BSSID = bssid;
                result.capabilities = "[ESS]";
                result.level = -50;
                result.frequency = 2437;
                results.add(result);
            }
        }
        return results;
    }

    @Override
    public boolean enableNetwork(final int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        for (WifiConfiguration configuration : getConfiguredNetworks()) {
            if (configuration.networkId != netId) {
                continue;
            }
            for (final ScanResult hotspot : getScanResults()) {// the air is read for the network enabled only
                if (configuration.SSID.replace("\"", "").equals(hotspot.SSID)) {
                    disconnect();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            join(hotspot.SSID, hotspot.BSSID, netId);
                        }
                    }, 1000);
                }
            }
        }
        return enabled;
    }

    @Override
    public boolean setWifiEnabled(boolean enabled) {
        boolean done = super.setWifiEnabled(enabled);
        context.sendBroadcast(new Intent(WIFI_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_STATE,
                enabled ? WIFI_STATE_ENABLED : WIFI_STATE_DISABLED));
        if (!enabled) {
            disconnect();
        } else if (last != null && connection.getNetworkId() == -1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect(last);
                }
            }, 1000);
        }
        return done;
    }

    /**
     * The phone is on this network: a router, or the hotspot of the phone whose MAC is bssid, whose
     * station table then lists it.
     */
    public void join(String ssid, String bssid, int networkId) {
        WifiInfo info = new WifiInfo();
        info.setSSID(WifiSsid.fromUtf8Text(ssid));
        info.setBSSID(bssid);
        info.setNetworkId(networkId);
        info.setMacAddress(mac);
        info.setSupplicantState(SupplicantState.COMPLETED);
        try {
            info.setInetAddress(InetAddress.getByName(ip));
            List<String> hotspot = read(new File(air, bssid + ".ap"));
            if (hotspot.size() == 2) {
                Files.write(new File(hotspot.get(1)).toPath(), (ip + "  0x1  0x2  " + mac + "  *  wlan0\n")
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        connect(info);
    }

    private void connect(WifiInfo info) {
        connection = info;
        last = info;
        sendNetworkState(NetworkInfo.DetailedState.CONNECTED);
    }

    @Override
    public boolean disconnect() {
        if (connection.getNetworkId() != -1) {
            connection = new WifiInfo();
            connection.setMacAddress(mac);
            sendNetworkState(NetworkInfo.DetailedState.DISCONNECTED);
        }
        return true;
    }

    private void sendNetworkState(NetworkInfo.DetailedState state) {
        NetworkInfo network = network(state);
        context.sendBroadcast(new Intent(NETWORK_STATE_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO, network));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
    }

    /** The Wi-Fi network in this state, as the platform makes it. */
    protected NetworkInfo network(NetworkInfo.DetailedState state) {
        NetworkInfo network = new NetworkInfo(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "");
        network.setDetailedState(state, null, null);
        return network;
    }

    private static List<String> read(File file) {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new ArrayList<String>();// gone off the air meanwhile
        }
    }

    private void later(final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                changeState(state);
            }
        });
    }

    private void changeState(int state) {
        int previous = apState;
        apState = state;
        File hotspot = new File(air, mac + ".ap");
        try {
            if (state == WIFI_AP_STATE_ENABLED) {
                Files.write(hotspot.toPath(), (apConfiguration.SSID + "\n" + stations.getAbsolutePath() + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                Files.deleteIfExists(hotspot.toPath());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Intent intent = new Intent(WIFI_AP_STATE_CHANGED_ACTION);
        intent.putExtra("wifi_state", state);
        intent.putExtra("previous_wifi_state", previous);
        context.sendBroadcast(intent);
    }
}
