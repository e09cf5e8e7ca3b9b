/*
 * Keeps a record per installed package: the records are held in a static in-memory map keyed by
 * package name and mirrored into a SQLite table through the inner DbHelperBase subclass, which
 * stores each record as Gson JSON. Callers get the singleton through getInstance, then save, get
 * or remove records; each write updates the map first and then the database row. getInstalls walks
 * every record, asks PackageManager and TrafficStats (or /proc/uid_stat) for the package's current
 * traffic byte count, and returns only the records whose count has grown, marking them as running
 * and saving them.
 */
package net.dx.cye.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.dx.cye.bean.ApkData;
import net.dx.cye.bean.InstallInfoBean;
import net.talrolor.utils.DbHelperBase;
import net.talrolor.utils.Logger;

public class InstallCache {

    public static final String TAG = InstallCache.class.getSimpleName();

    private Context context;

    private PackageManager packageManager;

    private Gson gson;

    /**
     * Static, so it outlives any one InstallCache object: getInstance resets it to an empty
     * ArrayMap, the constructor may replace it with the database contents, and release sets it to
     * null, a state that getAll reloads from the database.
     */
    private static Map<String, InstallInfoBean> installs = null;

    private static InstallCache instance = null;

    private InstallDbHelper dbHelper = null;

    private InstallCache(Context context) {
        this.context = context;
        gson = new Gson();
        dbHelper = new InstallDbHelper(context);
        packageManager = context.getPackageManager();

        // queryMap returns the table's rows keyed by package name (the key comes from getId); when
        // it returns null, the empty map set by getInstance is kept.
        Map<String, InstallInfoBean> temp = dbHelper.queryMap(dbHelper.tableName);
        if (temp != null) {
            installs = temp;
        }
    }

    /**
     * The map must be reset before the constructor runs, because the constructor overwrites it
     * with the loaded rows; the reverse order would discard them.
     */
    public static synchronized InstallCache getInstance(Context context) {
        if (instance == null) {
            installs = new ArrayMap<>();
            instance = new InstallCache(context);
        }
        return instance;
    }

    /**
     * Clears the singleton and the static map, so the next getInstance opens a new database helper
     * and reloads every record.
     */
    public void release() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        dbHelper = null;
        instance = null;
        installs = null;
    }

    /**
     * 保存数据至 内存和数据库
     */
    public synchronized boolean saveDownloaded(ApkData app) {
        if (app == null) {
            return false;
        }

        // Only these five ApkData fields are copied; going through save means a record already
        // stored for the same package is updated rather than replaced.
        InstallInfoBean install = new InstallInfoBean(app.appPkg, app.appName, app
                .appVersionCode, app.appVersionName, app.appId);

        Logger.d(TAG, "saveDownloaded() uploadApp [" + install.apkPath + ":" + install
                .packageName + ":" + install.appName + "] is downloaded");

        return save(install);
    }

    /**
     * 保存数据至 内存和数据库
     */
    public synchronized boolean save(InstallInfoBean install) {
        if (install == null) {
            return false;
        }

        // 同步内存 installs 和 数据库
        InstallInfoBean temp = installs.get(install.packageName);
        if (temp != null) {
            temp.copyFrom(install);
        } else {
            temp = install;
            installs.put(install.packageName, temp);
        }

        return dbHelper.save(dbHelper.tableName, temp);
    }

    public synchronized void saveAll(List<InstallInfoBean> list) {
        for (InstallInfoBean install : list) {
            save(install);
        }
    }

    /**
     * The database delete runs even when the package was never cached.
     */
    public synchronized void remove(String packageName) {
        if (installs.containsKey(packageName)) {
            installs.remove(packageName);
        }
        dbHelper.delete(dbHelper.tableName, packageName);
    }

    /**
     * Read-through lookup: a cache miss queries the database and caches the row; a package found
     * in neither returns null and nothing is cached.
     */
    public synchronized InstallInfoBean get(String packageName) {
        InstallInfoBean install = installs.get(packageName);
        if (install == null) {
            install = dbHelper.query(dbHelper.tableName, packageName);
            if (install != null) {
                installs.put(packageName, install);
            }
        }
        return install;
    }

    /**
     * Records with status -1 are skipped; a record is returned only when its traffic count rose
     * since last seen.
     */
    public synchronized List<InstallInfoBean> getInstalls() {
        List<InstallInfoBean> list = new ArrayList<>();

        List<InstallInfoBean> beans = getAll();
        for (InstallInfoBean install : beans) {
            if (install.status != -1) {
                long newFlow = getPackageFlow(install.packageName);
                // Example: stored flow 1000 and newFlow 1500 sets flow to 1500, status to 1, saves
                // it and adds it to the list; newFlow 1000, -1 or 0 leaves the record untouched
                // and out of the list.
                if (newFlow > install.flow && newFlow != -1 && newFlow != 0) {
                    Logger.e(TAG, "getInstalls4NoCheck()" + install
                            .appName + " , oldFlow:" + install.flow + " , newFlow:" + newFlow);
                    install.flow = newFlow;

                    // 有消耗则变更为 运行中，并保存
                    if (install.flow > 0) {
                        install.status = 1;
                        save(install);
                    }
                    list.add(install);
                }
            }
        }

        return list;
    }

    public synchronized List<InstallInfoBean> getAll() {
        List<InstallInfoBean> beans = new ArrayList<>();

        if (installs == null) {
            installs = dbHelper.queryMap(dbHelper.tableName);
        }
        for (Map.Entry<String, InstallInfoBean> entry : installs.entrySet()) {
            beans.add(entry.getValue());
        }

        return beans;
    }

    /**
     * Returns -1 on API levels below 8, when the device reports no traffic totals (getTotalRxBytes
     * is -1), or when any exception is thrown.
     */
    private long getAppFlow(ApplicationInfo appInfo) {
        long flow = -1;

        if (Build.VERSION.SDK_INT < 8) {
            return flow;
        } else if (TrafficStats.getTotalRxBytes() == -1) {
            return flow;
        }

        try {
            int uid = appInfo.uid;
            long upload = TrafficStats.getUidRxBytes(uid);
            long download = TrafficStats.getUidTxBytes(uid);
            // The value returned is the sum of the uid's TrafficStats received and transmitted
            // counts. It is replaced by the /proc/uid_stat total when getUidRxBytes is -1, when
            // the sum is -1, or when that sum is 0.
            if (upload == -1) {
                download = 0;
            } else if ((upload + download) == -1) {
                download = 0;
            } else {
                download = upload + download;
            }
            // 系统统计不可用时改读 /proc/uid_stat
            if (download == 0) {
                download = getUidFlow(uid);
            }
            flow = download;
            Logger.e(TAG, "getAppFlow() " + appInfo.loadLabel(packageManager).toString().replace
                    ("?", "") + " , flow = " + flow);

        } catch (Exception e) {
            flow = -1;
            Logger.printStackTrace(e);
        }

        return flow;
    }

    // 从 /proc/uid_stat 读取该 uid 的 TCP 收发字节数之和
    private Long getUidFlow(int uid) {
        // Returns 0 when the uid has no directory, and an empty or unreadable file counts as "0".
        // Example: tcp_rcv 1200 and tcp_snd 300 give 1500. A missing /proc/uid_stat or a
        // non-numeric line throws, and getAppFlow turns that into -1.
        long flow = 0;
        // The directory names under /proc/uid_stat are uids, so membership tells whether the
        // kernel keeps counters for this uid.
        List uidList = Arrays.asList(new File("/proc/uid_stat/").list());

        if (!uidList.contains(String.valueOf(uid))) {
            return flow;
        }

        File uidDir = new File("/proc/uid_stat/" + String.valueOf(uid));
        File tcpRcv = new File(uidDir, "tcp_rcv");
        File tcpSnd = new File(uidDir, "tcp_snd");
        String readRcv = "0";
        String readSnd = "0";
        try {
            BufferedReader rcvReader = new BufferedReader(new FileReader(tcpRcv));
            BufferedReader sndRader = new BufferedReader(new FileReader(tcpSnd));
            String rcv = rcvReader.readLine();
            if (rcv != null) {
                readRcv = rcv;
            }
            String snd = sndRader.readLine();
            if (snd != null) {
                readSnd = snd;
            }

            rcvReader.close();
            sndRader.close();
        } catch (IOException e) {
        }

        long rcvLong = Long.valueOf(readRcv);
        long sndLong = Long.valueOf(readSnd);
        flow = rcvLong + sndLong;

        return flow;
    }

    /**
     * Returns -1 for packages without ApplicationInfo, for system apps and for uninstalled
     * packages; only other apps reach getAppFlow.
     */
    public long getPackageFlow(String packageName) {
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, PackageManager
                    .GET_DISABLED_COMPONENTS);
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            if (appInfo == null) {
                // 未找到
            } else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                // 系统应用不处理
            } else {
                // 只管除系统应用外的应用
                return getAppFlow(appInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The database row is removed here; the installs map is not changed by this method.
            Logger.e(TAG, packageName + " 未核对但已卸载，删除该条安装记录！");
            dbHelper.delete(dbHelper.tableName, packageName);
            Logger.printStackTrace(e);
        }

        return -1;
    }

    /**
     * Persists InstallInfoBean as JSON bytes keyed by packageName; tableName is also used by the
     * outer class for every call.
     */
    class InstallDbHelper extends DbHelperBase<InstallInfoBean> {

        final String tableName = "tb_install";

        public InstallDbHelper(Context context) {
            super(context, "dx_cy_report.db");

            createTable(tableName);
        }

        @Override
        public byte[] toBytes(InstallInfoBean obj) {
            // getBytes and new String in fromBytes both use the platform default charset, so
            // reading and writing stay symmetric on one device.
            return gson.toJson(obj).getBytes();
        }

        @Override
        public InstallInfoBean fromBytes(byte[] bytes) {
            String json = new String(bytes);
            try {
                InstallInfoBean bean = gson.fromJson(json, InstallInfoBean.class);
                return bean;
            } catch (JsonSyntaxException e) {
                Logger.d(TAG, "数据加解密出现乱码，删除原有数据记录！");
                Logger.printStackTrace(e);

                // A single unparsable row empties the whole install table, not just that row, and
                // null is returned for it.
                dbHelper.deleteAll(tableName);
            }

            return null;
        }

        @Override
        public String getId(InstallInfoBean obj) {
            return obj.packageName;
        }

        @Override
        public void setId(InstallInfoBean obj, String id) {
            obj.packageName = id;
        }
    }
}
