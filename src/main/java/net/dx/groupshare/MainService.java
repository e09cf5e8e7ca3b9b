/*
 * Keeps the group-share connection running as an Android service. It reacts to wifi and
 * connectivity broadcasts and runs at most one background ConnectTask, which joins the network
 * and, in AP state, asks the hotspot to join. Each stage is reported to the UI as an int status
 * plus a boolean flag. The worker blocks in waitForSignal on the static lock: connectivity events
 * and join outcomes wake it with notify, and cancelling the task interrupts it. serviceBusy, read
 * after each wait, makes the worker give up.
 */
package net.dx.groupshare;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import net.dx.cye.bean.AdPackage;
import net.dx.cye.bean.UserInfoBean;
import net.dx.chat.comm.CommHelper.DataHandler;
import net.dx.chat.comm.DataBodyBean;
import net.dx.chat.comm.DataBodyBean.DataType;
import net.dx.cye.config.AppConfig;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.helper.ManageCenter.STATE;
import net.dx.cye.helper.RoomManage;
import net.dx.cye.helper.WifiHomeHelper;
import net.dx.cye.receiver.BroadcastRegistry;
import net.dx.cye.receiver.BroadcastRegistry.ConnectivityListener;
import net.dorrovo.net.InitDaemon;
import net.dorrovo.net.MessageManager;
import net.daltarix.utils.ImageLoader;
import net.talrolor.utils.Logger;
import net.talrolor.utils.StringUtil;

public class MainService extends Service implements DataHandler, ConnectivityListener {

    /**
     * Status codes for the BITSET extra of UI broadcasts; the connect sequence also sends the raw
     * values 0, 1 and 9, which are outside this set.
     */
    public static final int STATUS_JOINING = 20;

    public static final int STATUS_SHARE_READY = 30;

    public static final int STATUS_WIFI_OFF = 31;//wifi have diabled

    public static final int STATUS_LOADING = 32;

    /**
     * Network Change
     */
    public static final int STATUS_NETWORK_CHANGED = 33;

    public static final int STATUS_WIFI_CONNECTED = 34;

    /**
     * Sent when wifi disconnects while not offline.
     */
    public static final int STATUS_DISCONNECTED = 35;

    public static final int STATUS_CONNECT_DONE = 36;

    public static final int STATUS_START_CONNECT = 37;

    public static final String TAG = MainService.class.getSimpleName();

    public static MainService instance;

    private BroadcastRegistry networkReceiver;

    private Context context;

    private ManageCenter manageCenter;

    private WifiHomeHelper wifiHelper;

    /**
     * Maps each awaited message type to its handler; setupApState adds the join entries before
     * sending, and onData and onDataChanged remove them once the outcome arrives.
     */
    private Map<DataType, DataHandler> pendingListeners;

    /**
     * The connect worker waits on this monitor and the callbacks notify it; a notify wakes one
     * waiter and carries no condition, so any notify ends the current wait.
     */
    public static Object lock = new Object();

    private InitDaemon daemon;

    /**
     * Set by handleServiceCommand(false) or by an interrupted wait, it makes the worker abandon
     * the sequence right after waitForSignal; it is cleared when the worker returns or the task
     * ends.
     */
    private boolean serviceBusy = false;

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Logger.info(TAG, "onCreate");

        MainService.instance = this;
        context = this.getApplicationContext();

        manageCenter = ManageCenter.getInstance();

        daemon = new InitDaemon(context);

        networkReceiver = new BroadcastRegistry(context);

        wifiHelper = manageCenter.hotspotManager;

        wifiHelper.stopAp();

        daemon.start();

        // onConnectivityChanged acts only on the first two actions and ignores any other intent.
        networkReceiver.addActions(WifiManager.WIFI_STATE_CHANGED_ACTION, ConnectivityManager.CONNECTIVITY_ACTION,
                "net.dx.HOMEMANAGE_CHANGED", "net.dx.cye.SHARE_FILE_CHANGED");

        networkReceiver.register();

        networkReceiver.setConnectivityListener(this);

        pendingListeners = new HashMap<DataType, DataHandler>();

        manageCenter.commManager.addDataHandler(pendingListeners);

        MessageManager.getInstance(context);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super.onStartCommand returns a sticky mode, and a sticky restart after the process was
        // killed delivers a null intent, so that case is handled as an abnormal exit.
        if (intent == null) {
            Logger.info(TAG, "onStartCommand 服务非正常退出");
            stopSelf();
            CrashApplication.getInstance().handleServiceCrash();
        } else {
            if (connectTask == null && manageCenter.getCurrentState() != STATE.OFFLINE_STATE) {
                sendUiBroadcast(STATUS_START_CONNECT, true);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * cancel=true starts a connect task on the active-join path with the loading broadcast;
     * cancel=false marks the service busy and cancels the task, interrupting a worker blocked in
     * waitForSignal so it returns early.
     */
    public void handleServiceCommand(boolean cancel) {
        Logger.info(TAG, "serviceCommand " + cancel);
        serviceBusy = !cancel;
        if (cancel) {
            startConnectTask(true, true);
        } else {
            cancelConnectTask();
        }
    }

    @Override
    public void onConnectivityChanged(Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {

            // A missing extra defaults to 0, which is WIFI_STATE_DISABLING, so that case only
            // logs.
            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
                case WifiManager.WIFI_STATE_DISABLING:
                    Logger.verbose(TAG, "WifiManager.WIFI_STATE_DISABLING");
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    Logger.verbose(TAG, "WifiManager.WIFI_STATE_DISABLED");
                    notifyWifiDisabled(false);
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    Logger.verbose(TAG, "WifiManager.WIFI_STATE_ENABLING");
                    break;
                case WifiManager.WIFI_STATE_ENABLED:

                    String curSsid = getCurrentSsid();

                    Logger.debug(TAG, "onNetworkConnectChanged=" + curSsid);

                    if (!StringUtil.check(curSsid)) {

                        sendUiBroadcast(STATUS_NETWORK_CHANGED, false);

                    } else {

                        sendUiBroadcast(STATUS_NETWORK_CHANGED, true);

                    }

                    Logger.verbose(TAG, "WifiManager.WIFI_STATE_ENABLED");
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    Logger.verbose(TAG, "WifiManager.WIFI_STATE_UNKNOWN");
                    break;
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != parcelableExtra) {

                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();

                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    switch (state) {
                        case CONNECTED:
                            String curSsid = getCurrentSsid();

                            // When the SSID passes StringUtil.check, the break leaves the switch,
                            // so the join handling below runs only when the check fails.
                            if (StringUtil.check(curSsid)) {

                                sendUiBroadcast(STATUS_WIFI_CONNECTED, true);
                                break;

                            } else {
                                sendUiBroadcast(STATUS_WIFI_CONNECTED, false);

                            }

                            Logger.verbose(TAG, "CONNECTED");
                            // 加入热点

                            Logger.debug(TAG, "是否需要显示dialog=" + AppConfig.IS_ENABLED);
                            // While IS_ENABLED is set, this event starts a passive-join task
                            // without the LOADING broadcast and clears the flag; later CONNECTED
                            // events only notify, waking a worker blocked in waitForSignal, such
                            // as one on the active-join path.
                            if (AppConfig.IS_ENABLED) {
                                AppConfig.IS_ENABLED = false;
                                startConnectTask(false, false);
                            } else {
                                synchronized (lock) {
                                    lock.notify();
                                }

                            }

                            break;
                        case DISCONNECTED:
                            Logger.verbose(TAG, "DISCONNECTED");
                            // Only outside offline state: reports wifi off with the AP state as
                            // the flag, then the disconnect, and sets IS_ENABLED so the next
                            // CONNECTED event starts a new task.
                            if (manageCenter.getCurrentState() != ManageCenter.STATE.OFFLINE_STATE) {
                                notifyWifiDisabled(wifiHelper.isApEnabled());

                                sendUiBroadcast(STATUS_DISCONNECTED, true);

                                AppConfig.IS_ENABLED = true;
                            }

                            break;
                        case DISCONNECTING:
                            Logger.verbose(TAG, "DISCONNECTING");
                            break;
                        case SUSPENDED:
                            Logger.verbose(TAG, "SUSPENDED");
                            break;
                        case UNKNOWN:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on the ConnectTask worker, and exec is the task's showDialog flag. true waits for a
     * CONNECTED notify; false reads the join status, where -1 waits, 0 picks AP state, 1 picks
     * route state, and any other value keeps the current state. Both paths reach setupApState
     * unless a cancelled wait returns early.
     */
    private void connectNetwork(boolean exec) {
        Logger.info(TAG, "第一步联网开始");
        sendUiBroadcast(0, true);

        if (exec) {

            Logger.info(TAG, "主动加入网络");
            // Cleared before waiting so a CONNECTED event notifies this wait instead of starting a
            // second task.
            AppConfig.IS_ENABLED = false;
            this.waitForSignal();
            if (serviceBusy) {
                serviceBusy = false;
                return;
            }

        } else {
            Logger.info(TAG, "被动加入网络");

            switch (wifiHelper.getJoinStatus()) {
                case -1:
                    this.waitForSignal();
                    if (serviceBusy) {
                        serviceBusy = false;
                        return;
                    }
                    break;
                case 0:
                    manageCenter.setCurrentState(STATE.AP_STATE);
                    break;
                case 1:
                    manageCenter.setCurrentState(ManageCenter.STATE.ROUTE_STATE);
                    break;
            }
        }

        Logger.info(TAG, "第一步联网结束");
        sendUiBroadcast(1, true);

        setupApState();
    }

    /**
     * In AP state, sends a join request and blocks until onData (reply) or onDataChanged
     * (unfinished request) notifies; other states skip joining. STATUS_SHARE_READY follows unless
     * the wait was cancelled.
     */
    private void setupApState() {

        Logger.info(TAG, "");
        if (manageCenter.getCurrentState() == STATE.AP_STATE) {

            sendUiBroadcast(STATUS_JOINING, true);

            // 申请加入需要服务器响应，所以设置Broadcast监听服务器响应
            pendingListeners.put(DataType.RESPONSE_JOIN, this);
            pendingListeners.put(DataType.REQUEST_JOIN, this);

            synchronized (lock) {// held from the request on, so the answer can't notify before the wait
                manageCenter.commManager.sendRequestJoin(RoomManage.hotspotIp, manageCenter.getLocalUser());

                // 等待回应
                this.waitForSignal();
            }
            if (serviceBusy) {
                serviceBusy = false;
                return;
            }

        } else {

            sendUiBroadcast(STATUS_JOINING, false);

        }

        notifyReady();

    }

    /**
     * Receivers must read these exact keys: "FALG" for the boolean and "BITSET" for the status.
     */
    public void sendUiBroadcast(int bit, boolean dialog) {
        Intent intent = new Intent("net.dx.cye.UI_CHANGED_ACTION");
        intent.putExtra("FALG", dialog);
        intent.putExtra("BITSET", bit);
        sendBroadcast(intent);
    }

    private void notifyReady() {
        Logger.info(TAG, "");
        sendUiBroadcast(STATUS_SHARE_READY, true);
    }

    /**
     * Blocks until any notify on lock; in this class it runs only on the ConnectTask worker. On
     * interrupt it sets serviceBusy and passes the notify on to another waiter, if any.
     */
    void waitForSignal() {
        Logger.debug("Mainactivity", "waitFor");

        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                serviceBusy = true;// cancelled: the caller returns
                lock.notify();
            }
        }
    }

    /**
     * Non-null while a task runs; onCancelled and onPostExecute reset it to null on the main
     * thread, which lets the next startConnectTask create a new one.
     */
    private ConnectTask connectTask;

    /**
     * isFirst adds a STATUS_LOADING broadcast, which is sent even when a task already runs; no
     * second task is created.
     */
    private void startConnectTask(boolean dialog, boolean isFirst) {
        Logger.info(TAG, "showloadDialog=" + dialog);
        if (isFirst) {
            sendUiBroadcast(STATUS_LOADING, dialog);
        }

        if (connectTask == null) {
            connectTask = new ConnectTask(dialog);
            connectTask.execute();
        }

    }

    /**
     * cancel(true) interrupts the worker; the field is cleared later in onCancelled, not here.
     */
    private void cancelConnectTask() {
        if (connectTask != null) {
            connectTask.cancel(true);
        }
    }

    class ConnectTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Passed to connectNetwork as exec, so it picks the active or passive join path, not only
         * whether a dialog shows.
         */
        boolean showDialog = false;

        public ConnectTask(boolean showDialog) {
            this.showDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.info(TAG, "doInBackground");
            connectNetwork(showDialog);
            return null;
        }

        @Override
        protected void onCancelled() {
            Logger.info(TAG, "onCancelled");
            super.onCancelled();
            connectTask = null;
            serviceBusy = false;
        }

        /**
         * AsyncTask runs this only for a task that was not cancelled, so STATUS_CONNECT_DONE is
         * never sent after cancel.
         */
        @Override
        protected void onPostExecute(Void result) {
            Logger.info(TAG, "onPostExecute");
            super.onPostExecute(result);
            connectTask = null;
            sendUiBroadcast(STATUS_CONNECT_DONE, true);
            serviceBusy = false;
        }

    }

    String getCurrentSsid() {

        return wifiHelper.displaySsid(wifiHelper.getCurrentSsid());
    }

    @Override
    public void onData(String sourcePeer, DataBodyBean dataBody) {
        switch (dataBody.dataType) {

            // Join reply: under lock, as notify requires, this removes both join handlers and
            // drops the entry keyed by the app package name from the host's member map. It then
            // syncs the rest into the AP manager and wakes setupApState.
            case RESPONSE_JOIN:
                synchronized (MainService.lock) {
                    pendingListeners.remove(DataType.RESPONSE_JOIN);
                    pendingListeners.remove(DataType.REQUEST_JOIN);
                    Map<String, UserInfoBean> users = dataBody.getData(AdPackage.class).beans;
                    if (users != null) {
                        users.remove(AppConfig.APP_PACKAGE_NAME);

                        manageCenter.apManager.syncMembers(users);
                    }
                    Logger.debug(TAG, "显示房主当前房间成员=" + manageCenter.getOnlineUsers());
                    MainService.lock.notify();

                }
                break;

            case RESPONSE_INIT_SHARE:
                // Counts down outstanding init-share replies: with 2 pending, the first leaves 1
                // and the second reaches 0, below 1, so the handlers are removed and the waiter is
                // notified. Resetting to 0 stops a negative count from carrying over.
                if (--pendingInitShareCount < 1) {
                    synchronized (MainService.lock) {
                        pendingListeners.remove(DataType.RESPONSE_INIT_SHARE);
                        pendingListeners.remove(DataType.REQUEST_INIT_SHARE);
                        MainService.lock.notify();
                    }
                    pendingInitShareCount = 0;
                }
                break;

        }
    }

    private int pendingInitShareCount;

    @Override
    public void onDataChanged(DataBodyBean dataBody, boolean finish) {

        switch (dataBody.dataType) {

            // finish false ends the join attempt: status 9 is broadcast, the join handlers are
            // removed and setupApState is woken, which then goes on to STATUS_SHARE_READY.
            case REQUEST_JOIN:
                if (!finish) {
                    synchronized (MainService.lock) {
                        sendUiBroadcast(9, true);

                        pendingListeners.remove(DataType.RESPONSE_JOIN);
                        pendingListeners.remove(DataType.REQUEST_JOIN);
                        MainService.lock.notify();
                    }
                }
                break;

            case REQUEST_INIT_SHARE:
                if (!finish) {
                    // Shares the countdown with RESPONSE_INIT_SHARE, so an unfinished request and
                    // a reply each use up one slot.
                    if (--pendingInitShareCount < 1) {
                        synchronized (MainService.lock) {

                            pendingListeners.remove(DataType.RESPONSE_INIT_SHARE);
                            pendingListeners.remove(DataType.REQUEST_INIT_SHARE);
                            MainService.lock.notify();
                        }
                        pendingInitShareCount = 0;
                    }
                }
                break;
        }// switch
    }

    void notifyWifiDisabled(boolean intercept) {

        sendUiBroadcast(STATUS_WIFI_OFF, intercept);

    }

    /**
     * Cancels the task first so a worker blocked in waitForSignal is interrupted before
     * ManageCenter is released; IS_ENABLED is reset so the first CONNECTED event after a restart
     * starts a connect task again.
     */
    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");

        cancelConnectTask();

        ImageLoader.getInstance(this).shutdown();

        manageCenter.commManager.removeDataHandler(pendingListeners);

        networkReceiver.unregister();

        daemon.stop();

        AppConfig.IS_ENABLED = true;

        manageCenter.release();

        new ShutdownThread(this).start();

        super.onDestroy();
    }

}
