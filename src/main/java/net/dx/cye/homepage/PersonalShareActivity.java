/*
 * Home screen shown while this device hosts the shared hotspot. It lists online users below a
 * header of share-type items and transfer counters, with a footer that holds an invite button.
 * onCreate hooks the download manager, the chat message manager and a BroadcastRegistry for
 * hotspot, message, home-manage and share-file broadcasts, and marks ManageCenter as AP_STATE. The
 * user list is reloaded from ManageCenter on each broadcast, sorted, and redrawn through messages
 * to PersonalShareHandler. onDestroy reverses each registration and sets OFFLINE_STATE; the
 * hotspot turning off closes the activity.
 */
package net.dx.cye.homepage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.bean.FileDescriptorBean;
import net.dx.cye.bean.PageInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.tashared.TaSharedFileActivity;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.helper.WifiHomeHelper;
import net.dx.cye.receiver.BroadcastRegistry;
import net.dorrovo.net.EmptyTaskListener;
import net.dorrovo.net.MessageManager;
import net.dorrovo.net.ShareDownloadManager;
import net.dx.cye.transmission.view.ActivityP2pChart;
import net.dx.cye.transmission.view.ChatMsgManager;
import net.dx.cye.transmission.view.NotifyChatMsgListener;
import net.dx.portal.FreeflowHelper;
import net.talrolor.utils.Logger;
import net.talrolor.utils.ResourceUtil;
import net.talrolor.utils.TimeComparator;
import net.talrolor.utils.UserInfoComparator;
import net.dx.views.CustomAlertDialog;
import net.dx.views.ScrollViewCustom;
import net.dx.views.ViewFinder;

public class PersonalShareActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, BroadcastRegistry.HomeManageListener, BroadcastRegistry.ConnectivityListener,
        BroadcastRegistry.MessageListener,BroadcastRegistry.ShareFileListener {

    /**
     * Message codes sent to handler; PersonalShareHandler decides what each one does on the main
     * thread.
     */
    private static final int MSG_REFRESH_LIST = 0;//刷新
    private static final int MSG_UPDATE_HEADER = 1;
    private static final int MSG_SHOW_ERROR = 2;
    private static final int MSG_HIDE_PROGRESS = 3;
    private static final int MSG_SHOW_FAILED = 4;

    ListView userListView;
    LinearLayout dynamicLayout;
    LinearLayout topLayout2;
    LinearLayout footerGridLayout;
    /**
     * Reset to 0 only when request 108 returns RESULT_OK.
     */
    int pendingCount;

    RelativeLayout transmanagerTaskLayout;
    RelativeLayout cryLayout;

    UserListAdapter adapter;//适配器
    UserInfoComparator defaultComparator;//默认
    TimeComparator timeComparator;
    /**
     * reloadUsers replaces this list with a new reference, and it is then sorted in place. Code
     * that reads it must not keep an older reference.
     */
    List<UserInfoBean> userList = new ArrayList<>();//存储用户容器
    LayoutInflater layoutInflater;
    Context context;

    int shareCount;
    BroadcastRegistry broadcastReceiver;
    WifiHomeHelper dataHelper;
    ChatMsgManager transferManager;
    ShareDownloadManager transmissionClient;
    FreeflowHelper mediaServer;

    View headerView;
    View footerView;
    TextView nearbyHintText;
    TextView userShareNumText;
    TextView dynamicContentText;
    TextView totalFileNumText;
    TextView transingFileNumText;
    TextView currentTotalText;
    TextView leftText;

    CustomAlertDialog exitDialog;
    /**
     * Added in onCreate and again after requests 107 and 109 return; removed in onDestroy.
     */
    EmptyTaskListener transmissionListener = new TaskErrorListener(this);
    RelativeLayout fileManagerLayout;

    ViewFinder scrollHelper;
    ScrollViewCustom scrollView;
    Button inviteButton;
    ImageView transImage;
    ImageView taskDotImage;
    ImageView rightArrowImage;
    ImageView leftArrowImage;

    ManageCenter manageCenter;
    /**
     * Filled by HomePageHelper.addShareTypeItems in updateNotificationBar and shown by
     * scrollHelper in the header strip.
     */
    List<FileDescriptorBean> shareItemList = new ArrayList<>();
    NotifyChatMsgListener p2pListener = new ChatMessageListener(this);

    /**
     * Created with the activity, so PersonalShareHandler runs on the main thread and may touch
     * views.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new PersonalShareHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTopBar(R.string.my_share, true);

        context = this;
        transmissionClient = ShareDownloadManager.getInstance(context);//共享文件类下载的管理类
        // Pairs with removeListener in onDestroy; without that call the shared manager would keep
        // calling into a destroyed activity.
        transmissionClient.addListener(transmissionListener);//下载监听

        manageCenter = ManageCenter.getInstance();
        dataHelper = WifiHomeHelper.getInstance();
        timeComparator = new TimeComparator();//时间比较器
        defaultComparator = new UserInfoComparator();//用户信息比较器
        transferManager = MessageManager.getInstance(context);//传输管理器
        // Starts delivery of chat messages to p2pListener; onDestroy calls onStop with the same
        // listener.
        transferManager.onStart(p2pListener);//监听
        layoutInflater = LayoutInflater.from(context);//加载器

        broadcastReceiver = new BroadcastRegistry(context);
        broadcastReceiver.addActions("android.net.wifi.WIFI_AP_STATE_CHANGED", "broadcast_notification_msg",
                "net.dx.HOMEMANAGE_CHANGED","net.dx.cye.SHARE_FILE_CHANGED");//添加广播监听

        broadcastReceiver.setConnectivityListener(this);//广播的监听器
        broadcastReceiver.setShareFileListener(this); //添加共享处理监听
        broadcastReceiver.setHomeManageListener(this);//添加wifi管理监听
        broadcastReceiver.setMessageListener(this);//添加消息传送监听
        // Registered only after all four listeners are set, so the first broadcast already has a
        // listener for it.
        broadcastReceiver.register();//动态注册广播接收器

        manageCenter = ManageCenter.getInstance();//wifi管理类
        // The hosting state lasts until onDestroy sets OFFLINE_STATE.
        manageCenter.setCurrentState(ManageCenter.STATE.AP_STATE);

        // The adapter and list view must exist before updateNotificationBar, which adds the header
        // to userListView and sets this adapter on it.
        adapter = new UserListAdapter(context);//适配器
        userListView = (ListView) findViewById(R.id.usershare_lv);//列表
        userListView.setOnItemClickListener(this); //添加列表监听
        leftButton.setOnClickListener(new PersonalShareClickListener(this));//左键监听
        updateNotificationBar();//初始化头部视图
        initFooterView();
        // Queued, so the first list refresh runs after onCreate returns and all header and footer
        // views are bound.
        handler.sendEmptyMessage(MSG_REFRESH_LIST);

        // The media server starts only when the Freeflow preference is on; otherwise mediaServer
        // stays null, which is why onDestroy checks it.
        if (prefs.isFreeflowEnabled()) {
            mediaServer = FreeflowHelper.getInstance(getApplicationContext());
            mediaServer.start();
        }
        // Must come after updateNotificationBar, because both text views live in the header
        // inflated there.
        hideTransferHints();
    }

    private void hideTransferHints()
    {
        userShareNumText.setVisibility(View.GONE);
        dynamicContentText.setVisibility(View.GONE);
    }

    /**
     * Packs the transfer counters into a PageInfoBean under different names: total holds the
     * failed count, pageIndex the finished count, pageSize the total count and hasMore the flag.
     * The MSG_SHOW_FAILED handler must read them the same way. For example, 2 failed of 10 with 7
     * done gives total 2, pageIndex 7, pageSize 10.
     */
    void reportTransferFailure(boolean forceTransfer) {
        int downNum = transmissionClient.finishedCount;//下载的数量
        int loadNum = transmissionClient.totalCount;//传输数量
        int failNum = transmissionClient.failedCount;//失败数量

        Logger.debug(tag, "文件传输失败的值：" + failNum + "下载总数量：" + downNum + "传输总数量：" + loadNum);
        PageInfoBean pageInfo = new PageInfoBean();
        pageInfo.setTotal(failNum);
        pageInfo.setPageIndex(downNum);
        pageInfo.setPageSize(loadNum);
        pageInfo.setHasMore(forceTransfer);
        handler.obtainMessage(MSG_SHOW_FAILED, pageInfo).sendToTarget();
    }

    //初始化头部视图
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    void updateNotificationBar() {
        // Inflated without a parent, because ListView adds it as a header view later.
        headerView = layoutInflater.inflate(R.layout.activity_main_headview, null);//头部布局
        topLayout2 = (LinearLayout) headerView.findViewById(R.id.top_layout);

        totalFileNumText = (TextView) headerView.findViewById(R.id.user_share_file_totalnum);
        nearbyHintText = (TextView) headerView.findViewById(R.id.neareast_relativision);
        nearbyHintText.setVisibility(View.GONE);
        transImage = (ImageView) headerView.findViewById(R.id.trans_im);
        userShareNumText = (TextView) headerView.findViewById(R.id.user_share_num);
        dynamicContentText = (TextView) headerView.findViewById(R.id.dynamic_content);
        transingFileNumText = (TextView) headerView.findViewById(R.id.transing_file_num);

        taskDotImage = (ImageView) headerView.findViewById(R.id.add_task_dot);
        currentTotalText = (TextView) headerView.findViewById(R.id.current_total);
        leftText = (TextView) headerView.findViewById(R.id.left);
        transmanagerTaskLayout = (RelativeLayout) headerView.findViewById(R.id.has_transmanager_task_layout);
        //设置播放图片
        HomePageHelper.playProgressAnimation(this, transImage);
        // Queued rather than applied now, so the header counters fill in once the rest of this
        // method has bound its views.
        handler.sendEmptyMessage(MSG_UPDATE_HEADER);

        fileManagerLayout = (RelativeLayout) headerView.findViewById(R.id.file_manager);
        dynamicLayout = (LinearLayout) headerView.findViewById(R.id.user_share_dynamic);

        scrollView = (ScrollViewCustom) headerView.findViewById(R.id.ay_game_detail_hscroll);
        // Touch and scroll listeners on the horizontal strip receive the activity, presumably to
        // show or hide the left and right arrow images bound below.
        scrollView.setOnTouchListener(new PersonalShareTouchListener(this));
        scrollView.setOnScrollChangedListener(new PersonalShareScrollListener(this));

        rightArrowImage = (ImageView) headerView.findViewById(R.id.right_arrow);
        leftArrowImage = (ImageView) headerView.findViewById(R.id.left_arrow);

        fileManagerLayout.setOnClickListener(new ReceiveFileClickListener(this));//整个图标区域监听
        dynamicLayout.setOnClickListener(new MultiChartClickListener(this));

        HomePageHelper.addShareTypeItems(this, shareItemList);
        scrollHelper = new ViewFinder(this);//增加点击视图到集合
        scrollHelper.setItems(shareItemList);
        scrollHelper.setOnClickListener(this);//设置点击监听
        // Items are bound first, then the strip is attached to topLayout2; each item's click goes
        // to this activity's onClick.
        scrollHelper.attachTo(topLayout2, null);

        // The header is added before setAdapter, which older Android versions require for header
        // views.
        userListView.addHeaderView(headerView);//给ListView加上头
        userListView.setAdapter(adapter);
    }

    @SuppressLint("InflateParams")
    void initFooterView() {
        /******************初始化底部视图**************************/
        footerView = layoutInflater.inflate(R.layout.activity_main_footerview, null);
        footerGridLayout = (LinearLayout) footerView.findViewById(R.id.footview_gridview_ll);
        cryLayout = (RelativeLayout) footerView.findViewById(R.id.cry_layout);
        // The footer grid starts hidden; only the cry layout and the invite button show by
        // default.
        footerGridLayout.setVisibility(android.view.View.GONE);

        int screenHeight = prefs.getScreenHeight();
        int statusBarHeight = getStatusBarHeight();
        int navigationHeight = prefs.getNavigationHeight();
        int backbuttonHeight = prefs.getBackButtonHeight();
        int cryLayoutHeight;
        // The cry layout fills the rest of the screen only when the screen is taller than 800 and
        // all three bar heights are known. For example, 1920 - 60 - 96 - 144 = 1620. Otherwise the
        // footer just gets a top padding of four top bar margins.
        if (screenHeight > 800 && statusBarHeight > 0 && navigationHeight > 0 && backbuttonHeight > 0) {
            cryLayoutHeight = screenHeight - statusBarHeight - navigationHeight - backbuttonHeight;
            cryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cryLayoutHeight));
        } else
            footerView.setPadding(0, (int) (AppConfig.TOPBAR_MARGIN * 4), 0, 0);

        inviteButton = (Button) footerView.findViewById(R.id.invite_others);//邀请其他人
        inviteButton.setOnClickListener(new ShareClickListener(this));
    }

    @Override
    public void onBackPressed() {
        // Back never closes the activity directly; it only opens the exit confirmation.
        showExitDialog();
    }

    //监听连接
    @Override
    public void onConnectivityChanged(Intent intent) {
        if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
            // Only a disabled hotspot matters: the dialog is dismissed before finish so it is not
            // left attached to a finished activity, and all other states are ignored.
            switch (appHelper.getApState()) {
                case WIFI_AP_STATE_DISABLED:
                    AppConfig.IS_ENABLED = true;
                    dismissExitDialog();
                    finish();
                    Logger.debug(tag, "热点关闭了");
                    break;
                default:
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes in turn the receiver, the chat listener, the download listener and the optional
        // media server from onCreate.
        super.onDestroy();
        broadcastReceiver.unregister();
        transferManager.onStop(p2pListener);
        transmissionClient.removeListener(transmissionListener);
        if (mediaServer != null)
            mediaServer.stop();
        manageCenter.setCurrentState(ManageCenter.STATE.OFFLINE_STATE);
    }

    @Override
    public void onShareFileChanged(Intent intent)
    {
        // Same reload and sort as onHomeManageChanged, but only the header is redrawn here, since
        // shared file counts change and the user set does not.
        reloadUsers();
        // If any user has a timestamp, time order is used; otherwise UserInfoComparator's default
        // order.
        boolean hasTime = hasTimedUsers(userList);
        if(hasTime)
        {
            Collections.sort(userList, timeComparator);//按时间排序
        }
        else
        {
            Collections.sort(userList, defaultComparator);//默认排序
        }
        handler.sendEmptyMessage(MSG_UPDATE_HEADER);
    }

    @Override
    public void onHomeManageChanged(Intent intent) {
        reloadUsers();
        boolean hasTime = hasTimedUsers(userList);
        if(hasTime)
        {
            Collections.sort(userList, timeComparator);//按时间排序
        }
        else
        {
            Collections.sort(userList, defaultComparator);//默认排序
        }
        // The user set may have changed, so the whole list is refreshed instead of just the
        // header.
        handler.sendEmptyMessage(MSG_REFRESH_LIST);
    }

    void reloadUsers() {
        userList = manageCenter.getOnlineUsers();
    }

    @Override
    public void onClick(View v) {
        // This listener is set only on scrollHelper's items, so each clicked view carries a
        // ViewFinder.ItemHolder tag.
        ViewFinder.ItemHolder tag = (ViewFinder.ItemHolder) v.getTag();
        String viewText = tag.nameText.getText().toString();
        Intent intent = new Intent(context, TaSharedFileActivity.class);
        // The category page to open is found from the item's visible label text, so labels must
        // match what ResourceUtil.getCategoryIndex expects.
        intent.putExtra("key_current_page", ResourceUtil.getCategoryIndex(viewText));
        startIntentForResult(intent, 106);
    }

    //显示底部视图并隐藏附近的人
    void showFooterView() {
        // The check stops the same footer view from being added twice.
        if (userListView.getFooterViewsCount() == 0)
            userListView.addFooterView(footerView);
        nearbyHintText.setVisibility(View.GONE);
    }

    //移除底部视图并显示附近的人数
    void updateNearbyHint(List<UserInfoBean> users) {
        // Removing only when one exists avoids removing a footer that was never added.
        if (userListView.getFooterViewsCount() != 0)
            userListView.removeFooterView(footerView);
        nearbyHintText.setVisibility(View.VISIBLE);
        nearbyHintText.setText("附近的人(" + users.size() + ")");
    }

    void showExitDialog() {
        // A new dialog is built on every back press; exitDialog keeps the latest so that
        // dismissExitDialog can close it.
        CustomAlertDialog.AlertDialogBuilder dialogBuilder = new CustomAlertDialog.AlertDialogBuilder(context);
        dialogBuilder.setTitle("提示");
        dialogBuilder.setMessage("注意：退出后好友将无法共享数据，下载中的任务将被中断！");
        // The positive button goes to StopTransferListener and the negative one to
        // DialogDismissListener; both receive this activity.
        dialogBuilder.setPositiveButton("确定", new StopTransferListener(this));
        dialogBuilder.setNegativeButton("取消", new DialogDismissListener(this));
        exitDialog = dialogBuilder.create();
        exitDialog.show();
    }

    void dismissExitDialog() {
        if (exitDialog != null && exitDialog.isShowing())
            exitDialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, so list positions are shifted by one. Position 1 maps to
        // adapter item 0, and the header or a footer position past the last item is ignored.
        if (position - 1 < 0 || position - 1 >= adapter.getCount())
            return;
        UserInfoBean userInfo = (UserInfoBean) adapter.getItem(position - 1);//因为加了头
        Intent intent = new Intent(this.context, ActivityP2pChart.class);//进入活动
        intent.putExtra("MultiChartNmae", userInfo.getNickname());
        intent.putExtra("user_id", userInfo.id);
        // Request 109 returns here with the chatted user's id so the list can mark that user as
        // seen.
        startActivityForResult(intent, 109);
    }

    //当活动结果返回后
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests 106, 107 and 109 fall through to reportTransferFailure(false). Request 108 and
        // unknown codes return early and skip it.
        switch (requestCode) {
            case 106://在查看好友的某一个分类下的个数和文件列表后的返回
                break;
            case 107://文件管理中心
                taskDotImage.setVisibility(View.GONE);
                transmissionClient.addListener(transmissionListener);
                break;
            case 108:
                if (resultCode == RESULT_OK) {
                    pendingCount = 0;
                    userShareNumText.setVisibility(View.GONE);
                }
                return;
            case 109://聊天页面返回
                if (resultCode == RESULT_OK) {
                    // The intent is read only on RESULT_OK, when the chat screen is expected to
                    // have put user_id in it.
                    String userId = data.getStringExtra("user_id");
                    UserInfoBean userInfo = HomePageHelper.findUserById(userId, userList);
                    if (userInfo != null) {
                        userInfo.isSeen = true;
                        // Clearing the timestamp and resorting by time moves this user after those
                        // who still have unseen messages.
                        userInfo.time = null;
                        Collections.sort(userList, timeComparator);
                        adapter.setItems(userList);
                    }
                }
                taskDotImage.setVisibility(View.GONE);
                transmissionClient.addListener(transmissionListener);
                break;
            default:
                return;
        }
        reportTransferFailure(false);
    }

    @Override
    public void onMessage(String userId) {
        // This fixed id marks group chat messages, which only hide the header's unread count; any
        // other id is a single user to mark as seen.
        if (userId.equals("multichat_user_id")) {
            userShareNumText.setVisibility(View.GONE);
        } else {
            reloadUsers();
            UserInfoBean userInfo = HomePageHelper.findUserById(userId, userList);
            if (userInfo != null) {
                userInfo.isSeen = true;
                Collections.sort(userList, timeComparator);
                adapter.setItems(userList);
            }
        }
    }

    //检查是否有用户带有时间戳
    private boolean hasTimedUsers(List<UserInfoBean> users) {
        // Stops at the first user with a non-null time; an empty list gives false, which selects
        // the default sort.
        boolean hasTimed = false;//返回值
        for (int index = 0; index < users.size(); index++) {//有用户带时间就跳出
            if (users.get(index).time != null) {
                hasTimed = true;
                break;
            }
        }
        return hasTimed;
    }
}
