package net.dx.groupshare;

import android.net.TrafficStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The device's traffic counters (TrafficStats), a stand-in: Robolectric's answer -1 for every app's own
 * bytes; here the start counts the bytes of the apps it runs, and the total received is theirs. Named in
 * robolectric.properties; the rest stays Robolectric's.
 */
@Implements(TrafficStats.class)
public class DeviceTrafficStats extends ShadowTrafficStats {
    static final Map<Integer, long[]> apps = new ConcurrentHashMap<Integer, long[]>();// user id: received, sent

    static void count(int uid, long received, long sent) {
        long[] bytes = apps.computeIfAbsent(uid, id -> new long[2]);
        bytes[0] += received;
        bytes[1] += sent;
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return apps.containsKey(uid) ? apps.get(uid)[0] : TrafficStats.UNSUPPORTED;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return apps.containsKey(uid) ? apps.get(uid)[1] : TrafficStats.UNSUPPORTED;
    }

    @Implementation
    protected static long getTotalRxBytes() {
        long total = 0;
        for (long[] bytes : apps.values()) {
            total += bytes[0];
        }
        return total;
    }
}
