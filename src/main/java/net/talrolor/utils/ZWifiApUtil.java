/*
 * Controls the Wi-Fi hotspot through hidden WifiManager methods reached by reflection, and lists
 * hotspot clients from the ARP table. The constructor detects whether WifiConfiguration has a
 * mWifiApProfile field. That flag decides whether setWifiApEnabled patches the profile object or
 * sets ipAssignment and BSSID, and whether setWifiApConfig or setWifiApConfiguration is called.
 * Reflection failures are logged and turned into false, null or WIFI_AP_STATE_FAILED.
 */
package net.talrolor.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;

public class ZWifiApUtil {

    /**
     * getWifiApState indexes these by position, so the order matters: 0 disabling, 1 disabled, 2
     * enabling, 3 enabled, 4 failed.
     */
    public enum WIFI_AP_STATE {
        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
    }

    /**
     * A station on the hotspot: its address and its MAC.
     */
    public static class Station {

        public String ip;

        public String macAddress;
    }

    /**
     * One row from the ARP table. Equality compares only the MAC address, so rows with different
     * IPs but the same MAC are equal, and macAddress must be non-null.
     */
    public static class ClientScanResult extends Station {

        /**
         * Taken from the sixth whitespace-separated column of the ARP row.
         */
        public String mDevice;

        public boolean reachable;
        
        public int index;

        public ClientScanResult(String ipAddr, String hWAddr, String device, boolean isReachable) {
            super();
            this.ip = ipAddr;
            this.macAddress = hWAddr;
            this.mDevice = device;
            this.reachable = isReachable;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ClientScanResult) {
                return ((ClientScanResult) o).macAddress.equals(macAddress);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return macAddress.hashCode();
        }

        @Override
        public String toString() {
            return "ClientScanResult [ip=" + ip + ", mac=" + macAddress + ", device=" + mDevice + ", reachable=" + reachable + "]";
        }
    }

    public static final String TAG = ZWifiApUtil.class.getSimpleName();
    /** The ARP table that getClientList reads; the system property net.dx.arp_table points it elsewhere. */
    public static String arpTable = System.getProperty("net.dx.arp_table", "/proc/net/arp");
    private final WifiManager wifiManager;

    /**
     * Stays false when getDeclaredField throws because the field is absent.
     */
    private boolean hasWifiApProfile = false;

    public ZWifiApUtil(final Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            Field filed = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            hasWifiApProfile = filed != null;
        } catch (Exception e) {

        }
    }
    
   
    /**
     * Builds an open network: all cipher and protocol sets are cleared and only KeyMgmt.NONE is
     * set. The SSID is stored exactly as passed, with no quotes added.
     */
    public WifiConfiguration createOpenConfig(String ssid) {
        final WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = ssid;
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();
        wifiConfig.wepKeys[0] = "";
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfig.wepTxKeyIndex = 0;
        
        return wifiConfig;
    }
    
    /**
     * Same open setup as createOpenConfig, but without SSID or WEP key.
     */
    public WifiConfiguration createDefaultConfig() {
        final WifiConfiguration wifiConfig = new WifiConfiguration();

        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfig.wepTxKeyIndex = 0;

        return wifiConfig;
    }

    /**
     * Does nothing when the profile field is absent or null. It copies SSID and BSSID, writes
     * fixed DHCP settings, and picks secureType from the NONE bit. For example, a createOpenConfig
     * result gets "open", while any other key management gets "wpa2-psk" plus the preSharedKey.
     */
    public static void patchHtcProfile(WifiConfiguration wifiConfig) {
        // patch mWifiApProfile for htc
        try {
            Object mWifiApProfile = ReflectUtil.getField(wifiConfig, "mWifiApProfile");
            if (mWifiApProfile != null) {
                Log.info("", "patch for htc start");

                ReflectUtil.setField(mWifiApProfile, "SSID", wifiConfig.SSID);
                ReflectUtil.setField(mWifiApProfile, "BSSID", wifiConfig.BSSID);
                ReflectUtil.setField(mWifiApProfile, "dhcpEnable", Integer.valueOf(1));
                ReflectUtil.setField(mWifiApProfile, "ipAddress", "192.168.43.1");
                ReflectUtil.setField(mWifiApProfile, "startingIP", "192.168.43.100");
                ReflectUtil.setField(mWifiApProfile, "dhcpSubnetMask", "255.255.255.0");
                
                if(wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                    ReflectUtil.setField(mWifiApProfile, "secureType", "open");
                } else {
                    ReflectUtil.setField(mWifiApProfile, "secureType", "wpa2-psk");
                    ReflectUtil.setField(mWifiApProfile, "key", wifiConfig.preSharedKey);
                }

                Log.info("", "patch for htc end");
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    @SuppressWarnings("unchecked")
    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        try {
            // if WiFi is on, turn it off
            if (enabled && wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }

            Method method = wifiManager.getClass().getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class);

            // Without the profile field, the nested IpAssignment enum is looked up by name and its
            // constant at index 1 is written into ipAssignment; if no such enum exists, that step
            // is skipped.
            if (!hasWifiApProfile) {
                Class<?> ipAssignmentType = null;
                Class<?>[] clazzArr = wifiConfig.getClass().getDeclaredClasses();
                for (Class clz : clazzArr) {
                    if (clz.isEnum()
                            && "android.net.wifi.WifiConfiguration$IpAssignment".equals(clz
                                    .getName())) {
                        ipAssignmentType = clz;
                    }
                }
                if (ipAssignmentType != null) {
                    ReflectUtil.setField(wifiConfig, "ipAssignment",
                            ipAssignmentType.getEnumConstants()[1]);
                }

                ReflectUtil.setField(wifiConfig, "BSSID", wifiConfig.BSSID);

            } else {
                patchHtcProfile(wifiConfig);
            }

            // Returns the hidden method's Boolean; any reflection or invocation failure gives
            // false.
            return (Boolean) method.invoke(wifiManager, wifiConfig, enabled);
        } catch (Exception e) {
            Log.d(this.getClass().toString(), e.toString());

        }
        return false;
    }

    /**
     * Gets the Wi-Fi AP state.
     * 
     * @return {@link WIFI_AP_STATE}
     * @see #isWifiApEnabled()
     */
    public WIFI_AP_STATE getWifiApState() {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");

            // Raw codes of 10 and above are shifted down. For example, 13 becomes 3, which is
            // WIFI_AP_STATE_ENABLED, and 1 stays WIFI_AP_STATE_DISABLED. Any code outside 0 to 4
            // after the shift throws on the array index and is reported as WIFI_AP_STATE_FAILED.
            int tmp = ((Integer) method.invoke(wifiManager)).intValue();
            // state codes of 10 and above are shifted down by 10
            if (tmp >= 10) {
                tmp = tmp - 10;
            }

            return WIFI_AP_STATE.class.getEnumConstants()[tmp];
        } catch (Exception e) {
            Log.d(this.getClass().toString(), e.toString());
            return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * Return whether Wi-Fi AP is enabled or disabled.
     * 
     * @return {@code true} if Wi-Fi AP is enabled
     * @see #getWifiApState()
     */
    public boolean isWifiApEnabled() {
        return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
    }

    /**
     * Gets the Wi-Fi AP configuration.
     * 
     * @return {@link WifiConfiguration} The WifiConfiguration of AP
     */
    public WifiConfiguration getWifiApConfiguration() {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) {
            Log.d(this.getClass().toString(), e.toString());
            return null;
        }
    }

    /**
     * Sets the Wi-Fi AP Configuration.
     * 
     * @return {@code true} if the operation succeeded, {@code false} otherwise
     */
    public boolean setWifiApConfiguration(WifiConfiguration wifiConfig) {
        try {
            // The method name follows the mWifiApProfile check made in the constructor.
            String methodName = hasWifiApProfile ? "setWifiApConfig" : "setWifiApConfiguration";
            Method method = wifiManager.getClass().getMethod(methodName, WifiConfiguration.class);
            return (Boolean) method.invoke(wifiManager, wifiConfig);
        } catch (Exception e) {
            Log.d(this.getClass().toString(), e.toString());
            return false;
        }
    }

    /**
     * Gets a list of the clients connected to the Hotspot
     * 
     * @param onlyReachables {@code false} if the list should contain unreachable (probably
     *            disconnected) clients, {@code true} otherwise
     * @return ArrayList<ClientScanResult>
     */
    public ArrayList<ClientScanResult> getClientList(boolean onlyReachables) {
        // Uses a reachability timeout of 300 ms per client.
        return getClientList(onlyReachables, 300);
    }

    /**
     * Gets a list of the clients connected to the Hotspot
     * 
     * @param onlyReachables {@code false} if the list should contain unreachable (probably
     *            disconnected) clients, {@code true} otherwise
     * @return ArrayList<ClientScanResult>
     */
    public ArrayList<ClientScanResult> getClientList(boolean onlyReachables,
            int reachableTimeout) {
        BufferedReader br = null;
        ArrayList<ClientScanResult> result = null;

        try {
            // The list is created first, so the method returns a non-null list even when reading
            // the table fails, holding any rows added before the failure.
            result = new ArrayList<ClientScanResult>();
            br = new BufferedReader(new FileReader(arpTable));
            String line;
            while ((line = br.readLine()) != null) {
                // Rows are split on runs of spaces into IP, HW type, flags, MAC, mask and device
                // columns. The header row yields "type" at index 3, which fails the MAC shape
                // check, so it is skipped.
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {
                    // Basic sanity check
                    String mac = splitted[3];
                    // The pattern only checks the shape: six two-character groups joined by
                    // colons.
                    if (mac.matches("..:..:..:..:..:..")) {
                        // Each matching row blocks for up to the timeout, so four unreachable rows
                        // at 300 ms can take about 1200 ms. When onlyReachables is false, rows are
                        // kept whatever the probe returns.
                        boolean isReachable = InetAddress.getByName(
                                splitted[0]).isReachable(reachableTimeout);
                        if (!onlyReachables
                                || isReachable) {
                            // Rows are appended without de-duplication, even though
                            // ClientScanResult equality compares only the MAC.
                            ClientScanResult scanresult = new ClientScanResult(
                                    splitted[0], splitted[3],
                                    splitted[5],
                                    isReachable);
                            result.add(scanresult);
                        }
                    }
                }

            }
        } catch (Exception e) {
            Log.d(this.getClass().toString(), e.getMessage());

        } finally {

            try {
                br.close();

            } catch (Exception e) {
                Log.d(this.getClass().toString(), e.getMessage());

            }

        }

        return result;
    }
}
