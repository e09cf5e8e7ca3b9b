package net.dx.device;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the device's hotspot: SDK 35's WifiManager no longer has the hidden methods that
 * ZWifiApUtil finds by reflection. This WifiManager adds setWifiApEnabled and answers
 * getWifiApState, isWifiApEnabled and getWifiApConfiguration from the hotspot it keeps, and
 * sends android.net.wifi.WIFI_AP_STATE_CHANGED (ENABLING then ENABLED, DISABLING then DISABLED)
 * as a device does. Installed as the wifi service by the start and the tests; the rest of
 * WifiManager is left to the platform (Robolectric's ShadowWifiManager).
 */
public class HotspotWifiManager extends WifiManager {

    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;

    private final Context context;
    private final Handler handler;
    private volatile int apState = WIFI_AP_STATE_DISABLED;
    private WifiConfiguration apConfiguration;

    public HotspotWifiManager(Context context) {
        super(context, new IWifiManager.Default(), Looper.getMainLooper());
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        apConfiguration = new WifiConfiguration();
        apConfiguration.SSID = "AndroidAP";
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
        Intent intent = new Intent(WIFI_AP_STATE_CHANGED_ACTION);
        intent.putExtra("wifi_state", state);
        intent.putExtra("previous_wifi_state", previous);
        context.sendBroadcast(intent);
    }
}
