/*
 * Home screen listing the other users in the current share, with a header of per-type share
 * counts, chat and download status, and a footer for inviting others and recommended apps. View
 * changes are queued as numbered messages to MainHandler rather than made inline; broadcasts from
 * BroadcastRegistry drive them, share and file changes reloading users and sending message 6, and
 * UI_CHANGED carrying a status code that onUiChanged maps to a message or a title and progress
 * refresh. Listeners added to the shared managers in onCreate are removed in onDestroy.
 */
package net.dx.groupshare;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrovo.net.EmptyTaskListener;
import net.dorrovo.net.MessageManager;
import net.dorrovo.net.ShareDownloadManager;
import net.dx.cye.bean.FileDescriptorBean;
import net.dx.cye.bean.HomeScanResultBean;
import net.dx.cye.bean.PageInfoBean;
import net.dx.cye.bean.PkgBundleItem;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.file.tashared.TaSharedFileActivity;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.homepage.FootGridAdapter;
import net.dx.cye.homepage.HomePageHelper;
import net.dx.cye.homepage.UserListAdapter;
import net.dx.cye.receiver.BroadcastRegistry;
import net.dx.cye.transmission.view.ActivityP2pChart;
import net.dx.views.ScrollViewCustom;
import net.dx.views.ViewFinder;
import net.dx.widget.base.BaseActivity;
import net.talrolor.utils.DownloadManager2;
import net.talrolor.utils.ResourceUtil;
import net.talrolor.utils.StringUtil;
import net.talrolor.utils.TimeComparator;
import net.talrolor.utils.ViewAnimations;

/**
 * 主界面：当前共享（或路由）中的用户列表，头部显示各类共享文件数、群聊与下载动态，底部为邀请。
 * 界面的变化都经 MainHandler；MainService 的联网进度由 UI_CHANGED 广播送来。
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        BroadcastRegistry.HomeManageListener, BroadcastRegistry.ShareFileListener, BroadcastRegistry.UiChangeListener {

    /**
     * Every message this class sends, by number, goes to this handler, which is given the activity
     * so it can reach its views.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new MainHandler(this);

    BroadcastRegistry broadcastRegistry;
    ManageCenter userManager;
    /**
     * Replaced by loadData with a freshly sorted list, and emptied by enterShare and by the
     * Wi-Fi-off and disconnected statuses.
     */
    List<UserInfoBean> users = new ArrayList<UserInfoBean>();// 除了自己的用户
    @SuppressWarnings("rawtypes")
    Comparator userComparator = new TimeComparator();
    /**
     * Set to true only by enterShare in this class.
     */
    boolean needsRefresh;
    String defaultName;

    ListView listView;
    UserListAdapter userAdapter;
    ProgressBar progressBar;
    View progressParent;
    View guideView;
    ImageView guideImage;

    View headerView;
    View topBarView;
    TextView sharedFilesHint;
    TextView nearbyHint;
    TextView unreadBadge;
    TextView lastMessageView;
    TextView taskCountText;
    TextView statusText;
    TextView failText;
    View unfinishedIcon;
    View progressLayout;
    View loadingIcon;
    View fileReceiverBadge;
    ScrollViewCustom scrollHelper;
    View topButton;
    View bottomButton;
    List<FileDescriptorBean> shareTypes = new ArrayList<FileDescriptorBean>();
    ViewFinder typeCounter;

    View footView;
    View nobodyView;
    FootGridAdapter pkgAdapter;

    ViewAnimations badgeHelper;
    ShareDownloadManager downloadStats;
    int lastFailCount;
    EmptyTaskListener downloadListener = new DownloadStatusListener(this);
    MessageManager chatManager;
    MainChatCallback chatCallback = new MainChatCallback(this);
    int chatMessageCount;

    PopupWindow popupWindow;
    PopupAdapter shareAdapter;
    EditText passwordEdit;
    String password;
    /**
     * Kept so onDestroy can dismiss a password dialog still on screen; a dialog left showing past
     * its activity leaks its window.
     */
    Dialog pendingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        defaultName = getString(R.string.find_nobady_wifiname);
        setTopBar(defaultName, true, true);
        centerText.setOnClickListener(new ShowListClickListener(this));// 点标题显示附近的共享

        userManager = ManageCenter.getInstance();
        badgeHelper = ViewAnimations.getInstance();
        // Must be set before initHeaderView below, whose updateDownloadFailures call reads its
        // counts.
        downloadStats = ShareDownloadManager.getInstance(this);
        downloadStats.addListener(downloadListener);
        chatManager = MessageManager.getInstance(this);
        chatManager.addListener(chatCallback);

        listView = (ListView) findViewById(R.id.usershare_lv);
        listView.setOnItemClickListener(this);
        userAdapter = new UserListAdapter(this);
        progressParent = findViewById(R.id.progress_bar_parent);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        guideView = findViewById(R.id.guide_layout);
        guideImage = (ImageView) findViewById(R.id.guide_image);

        initHeaderView();
        initFooterView();

        // Registered after the header and footer exist, so callbacks that reach views never find
        // them null.
        broadcastRegistry = new BroadcastRegistry(this);
        broadcastRegistry.addActions(BroadcastRegistry.ACTION_HOMEMANAGE_CHANGED, BroadcastRegistry.ACTION_SHARE_FILE_CHANGED,
                BroadcastRegistry.ACTION_UI_CHANGED);
        broadcastRegistry.setUiChangeListener(this);
        broadcastRegistry.register();

        // MainService does the connecting; its progress comes back as UI_CHANGED broadcasts
        // handled by onUiChanged.
        startService(new Intent(this, MainService.class));
        handler.sendEmptyMessage(5);// 先显示已知的用户，联网完成后 MainService 再发一次

        // With the automatic popup off, only UpdateListener receives the update check result.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UpdateListener(this));
        UmengUpdateAgent.update(this);
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    void initHeaderView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        headerView = inflater.inflate(R.layout.activity_main_headview, null);
        topBarView = headerView.findViewById(R.id.top_layout);
        sharedFilesHint = (TextView) headerView.findViewById(R.id.user_share_file_totalnum);
        nearbyHint = (TextView) headerView.findViewById(R.id.neareast_relativision);
        unreadBadge = (TextView) headerView.findViewById(R.id.user_share_num);
        lastMessageView = (TextView) headerView.findViewById(R.id.dynamic_content);
        taskCountText = (TextView) headerView.findViewById(R.id.transing_file_num);
        statusText = (TextView) headerView.findViewById(R.id.current_total);
        failText = (TextView) headerView.findViewById(R.id.left);
        unfinishedIcon = headerView.findViewById(R.id.add_task_dot);
        // The same view as unfinishedIcon, so hiding it on result 107 hides the unfinished-task
        // dot.
        fileReceiverBadge = unfinishedIcon;
        progressLayout = headerView.findViewById(R.id.has_transmanager_task_layout);
        loadingIcon = headerView.findViewById(R.id.trans_im);
        // Both chat views start hidden; result 108 hides them again.
        unreadBadge.setVisibility(View.GONE);
        lastMessageView.setVisibility(View.GONE);
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new HeadViewLayoutListener(this));

        scrollHelper = (ScrollViewCustom) headerView.findViewById(R.id.ay_game_detail_hscroll);
        scrollHelper.setOnTouchListener(new ScrollTouchListener(this));
        scrollHelper.setOnScrollChangedListener(new ScrollStateListener(this));
        topButton = headerView.findViewById(R.id.left_arrow);
        bottomButton = headerView.findViewById(R.id.right_arrow);

        headerView.findViewById(R.id.file_manager).setOnClickListener(new FileReceiverClickListener(this));
        headerView.findViewById(R.id.user_share_dynamic).setOnClickListener(new MultiChartClickListener(this));

        // One item per share type is attached to the top bar; this activity is its click listener,
        // which is why onClick reads a ViewFinder.ItemHolder tag.
        HomePageHelper.addShareTypeItems(this, shareTypes);
        typeCounter = new ViewFinder(this);
        typeCounter.setItems(shareTypes);
        typeCounter.setOnClickListener(this);
        typeCounter.attachTo((LinearLayout) topBarView, null);
        // Sends the first download counts with isAdd false.
        updateDownloadFailures(this, false);
    }

    @SuppressLint("InflateParams")
    void initFooterView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        nobodyView = inflater.inflate(R.layout.activity_main_user_share_nobady, null);
        nobodyView.findViewById(R.id.create_home).setOnClickListener(new CreateShareClickListener(this));
        nobodyView.findViewById(R.id.find_no_user).setOnClickListener(new InviteClickListener(this));
        nobodyView.findViewById(R.id.refresh_tv).setOnClickListener(new MainActivityLoginClickListener(this));

        footView = inflater.inflate(R.layout.activity_main_footerview, null);
        footView.findViewById(R.id.footview_gridview_ll).setVisibility(View.GONE);// 推荐应用到了才显示
        footView.findViewById(R.id.invite_others).setOnClickListener(new HomepageClickListener(this));
        footView.getViewTreeObserver().addOnGlobalLayoutListener(new FootViewLayoutListener(this));
        pkgAdapter = new FootGridAdapter(this);
        GridView grid = (GridView) footView.findViewById(R.id.using_most_gridview);
        grid.setAdapter(pkgAdapter);
        grid.setOnItemClickListener(new BundleItemClickListener(this));
        // Started after pkgAdapter and footView are assigned, because the loader's onPostExecute
        // uses both.
        new FootGridLoader(this).execute();
    }

    /** 当前所在共享的名称，不在共享中时为空 */
    String getCurrentShareName() {
        return appHelper.displaySsid(appHelper.getCurrentSsid());
    }

    void loadData() {
        users = userManager.getOnlineUsers();
        Collections.sort(users, userComparator);
    }

    /** 只有自己：显示邀请与创建共享 */
    void showSelfOnly() {
        // Both footers are added together only when none is present, and showUserList removes
        // both, so the list shows both or neither.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(nobodyView);
            listView.addFooterView(footView);
        }
        nearbyHint.setVisibility(View.GONE);
    }

    void showUserList() {
        if (listView.getFooterViewsCount() != 0) {
            listView.removeFooterView(nobodyView);
            listView.removeFooterView(footView);
        }
        nearbyHint.setVisibility(View.VISIBLE);
        // The count is the size of users, which excludes the local user; three others show as 3 in
        // the parentheses.
        nearbyHint.setText("附近的人(" + users.size() + ")");
    }

    /** 刷新标题与进度；reconnect 时让 MainService 重新联网 */
    void refreshState(boolean showProgress, boolean reconnect) {
        // An empty share name falls back to defaultName, the title shown when nobody is found.
        centerText.setText(StringUtil.isEmpty(getCurrentShareName()) ? defaultName : getCurrentShareName());
        progressParent.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        // A reconnect is skipped while MainService.instance is null; otherwise the bar restarts
        // from 0 before the service is told to connect again.
        if (reconnect && MainService.instance != null) {
            progressBar.setProgress(0);
            MainService.instance.handleServiceCommand(true);
        }
    }

    void login() {
        refreshState(true, true);
    }

    /**
     * Builds a popup of scanned shares under the title; taps go to ShareItemClickListener and
     * dismissal to PopupDismissListener.
     */
    void showList(List<HomeScanResultBean> list) {
        View content = LayoutInflater.from(this).inflate(R.layout.popup_top_center_listview, null);
        ListView shareList = (ListView) content.findViewById(R.id.pop_lv_data);
        shareAdapter = new PopupAdapter(this);
        shareAdapter.setItems(list);
        shareList.setAdapter(shareAdapter);
        shareList.setOnItemClickListener(new ShareItemClickListener(this, centerText));
        content.findViewById(R.id.pop_btn_create_share).setOnClickListener(new CreateShareClickListener2(this));
        popupWindow = HomePageHelper.createPopupWindow(content, list);
        popupWindow.setOnDismissListener(new PopupDismissListener(this));
        HomePageHelper.showPopupBelow(centerText, popupWindow);
    }

    /** 加入共享：有密码的先输入密码 */
    void joinShare(HomeScanResultBean item, View view) {
        // Security type 17 connects at once with an empty password and no dialog: success enters
        // the share with progress shown, failure shows a toast.
        if (item.getSecurityType() == 17) {
            password = "";
            if (checkPassword(item)) {
                enterShare(this, true);
            } else {
                showShortToast("加入失败");
            }
            return;
        }
        View input = LayoutInflater.from(this).inflate(R.layout.activity_main_password_input_view, null);
        passwordEdit = (EditText) input.findViewById(R.id.password_input);
        ((CheckBox) input.findViewById(R.id.show_password)).setOnCheckedChangeListener(new CheckedChangeListener(this));
        // The positive button gets a null listener here so it can be replaced after show.
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(item.name).setView(input)
                .setPositiveButton("加入", null).setNegativeButton("取消", new DisplayNameClickListener(this)).create();
        dialog.setOnDismissListener(new DialogDismissListener(this));
        pendingDialog = dialog;
        dialog.show();
        // 密码不合格时对话框留着，所以确认键不走自动关闭
        final PasswordConfirmListener confirm = new PasswordConfirmListener(this, item);
        // getButton returns null until the dialog is shown, so this listener can only be set after
        // show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                v -> confirm.onClick(dialog, DialogInterface.BUTTON_POSITIVE));
    }

    boolean checkPassword(HomeScanResultBean item) {
        centerText.setText(item.name);
        // password holds what was entered, or an empty string for type 17; the title shows the
        // share name before the connect attempt.
        return appHelper.connectTo(item, password, null);
    }

    /**
     * Empties users and sends message 6 so the old list disappears at once while the new share
     * connects, and resets the progress bar to 0.
     */
    static void enterShare(MainActivity activity, boolean showProgress) {
        activity.needsRefresh = true;
        activity.users.clear();
        activity.handler.sendEmptyMessage(6);
        activity.progressBar.setProgress(0);
        activity.progressParent.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    static void startBundleDownload(MainActivity activity, PkgBundleItem item, boolean installOnCompleted,
                                    boolean lastStatusInstall) {
        DownloadManager2.getInstance(activity).enqueueDownload(item, false);
    }

    /** 与 PersonalShareActivity 一样打包：pageSize 任务数，pageIndex 完成数，total 失败数 */
    static void updateDownloadFailures(MainActivity activity, boolean isAdd) {
        PageInfoBean pageInfo = new PageInfoBean();
        pageInfo.setTotal(activity.downloadStats.failedCount);
        pageInfo.setPageIndex(activity.downloadStats.finishedCount);
        pageInfo.setPageSize(activity.downloadStats.totalCount);
        // isAdd rides in hasMore; with 5 tasks, 3 finished and 1 failed, pageSize is 5, pageIndex
        // 3 and total 1, sent as the object of message 10.
        pageInfo.setHasMore(isAdd);
        activity.handler.obtainMessage(10, pageInfo).sendToTarget();
    }

    /** 新手引导：每点一次换下一张，最后一张后关闭并记下已看过 */
    static void showGuideStep(MainActivity activity, int step) {
        int[] images = {R.drawable.guide_image2, R.drawable.guide_image3, R.drawable.guide_image4, R.drawable.guide_image5};
        // step starts at 11: step 11 shows guide_image2 and stores 12 as the tag for the next tap,
        // and step 15 gives index 4, which is past the last image, so the guide closes and the
        // preference is set to false.
        if (step - 11 < images.length) {
            activity.guideImage.setImageResource(images[step - 11]);
            activity.guideView.setTag(Integer.valueOf(step + 1));
        } else {
            activity.guideView.setVisibility(View.GONE);
            activity.prefs.putBoolean2("sp_main_activity_first", false);
        }
    }

    @Override
    public void onHomeManageChanged(Intent intent) {
        // Both change listeners do the same: reload and sort users, then send message 6.
        loadData();
        handler.sendEmptyMessage(6);
    }

    @Override
    public void onShareFileChanged(Intent intent) {
        loadData();
        handler.sendEmptyMessage(6);
    }

    @Override
    public void onUiChanged(Intent intent) {
        // Missing BITSET yields -1, which matches no case and changes nothing.
        boolean showProgress = intent.getBooleanExtra("FALG", false);
        int bit = intent.getIntExtra("BITSET", -1);
        switch (bit) {
            case 0:
            case 1:
            case 9:
                // Codes 0, 1 and 9 are forwarded as messages of the same number; the statuses
                // below are mapped, joining to 4 and share ready to 5.
                handler.sendEmptyMessage(bit);
                break;
            case MainService.STATUS_JOINING:
                handler.sendEmptyMessage(4);
                break;
            case MainService.STATUS_SHARE_READY:
                handler.sendEmptyMessage(5);
                break;
            case MainService.STATUS_LOADING:
            case MainService.STATUS_START_CONNECT:
                // Loading and connect start show the bar only when the FALG extra is true, while
                // the next three statuses always hide it.
                refreshState(showProgress, false);
                break;
            case MainService.STATUS_CONNECT_DONE:
            case MainService.STATUS_NETWORK_CHANGED:
            case MainService.STATUS_WIFI_CONNECTED:
                refreshState(false, false);
                break;
            case MainService.STATUS_WIFI_OFF:
            case MainService.STATUS_DISCONNECTED:
                // Wi-Fi off and disconnect empty the list through message 6 and then refresh the
                // title without progress.
                users.clear();
                handler.sendEmptyMessage(6);
                refreshState(false, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // 共享类型项：查看大家这一类的共享
        ViewFinder.ItemHolder tag = (ViewFinder.ItemHolder) v.getTag();
        Intent intent = new Intent(this, TaSharedFileActivity.class);
        // The page index is looked up from the label text shown on the tapped item.
        intent.putExtra("key_current_page", ResourceUtil.getCategoryIndex(tag.nameText.getText().toString()));
        // Coming back with 106 only refreshes the download counts.
        startActivityForResult(intent, 106);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Header and footer rows do not hold a UserInfoBean, so taps on them are ignored.
        if (!(item instanceof UserInfoBean)) {
            return;// 头部或底部
        }
        UserInfoBean userInfo = (UserInfoBean) item;
        Intent intent = new Intent(this, ActivityP2pChart.class);
        intent.putExtra("MultiChartNmae", userInfo.getNickname());
        intent.putExtra("user_id", userInfo.id);
        // 109 brings back the user_id that onActivityResult uses to mark the user as seen.
        startActivityForResult(intent, 109);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 107:
                // Falls to the download-count refresh below after hiding the badge.
                fileReceiverBadge.setVisibility(View.GONE);
                break;
            case 108:
                if (resultCode == RESULT_OK) {
                    chatMessageCount = 0;
                    unreadBadge.setVisibility(View.GONE);
                    lastMessageView.setVisibility(View.GONE);
                }
                // Returns so the download counts are not refreshed for a chat result.
                return;
            case 109:
                if (resultCode == RESULT_OK) {
                    UserInfoBean userInfo = HomePageHelper.findUserById(data.getStringExtra("user_id"), users);
                    if (userInfo != null) {
                        // The user is marked seen and its time cleared before re-sorting, so the
                        // comparator places it by these new values.
                        userInfo.isSeen = true;
                        userInfo.time = null;
                        Collections.sort(users, userComparator);
                        userAdapter.setItems(users);
                    }
                }
                break;
            case 106:
                break;
            default:
                // Any other request code returns without refreshing.
                return;
        }
        // Reached only for request codes 106, 107 and 109.
        updateDownloadFailures(this, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent rather than the one that created the
        // activity.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Inside a share, back asks through the exit dialog instead of leaving at once.
        if (!StringUtil.isEmpty(getCurrentShareName())) {
            HomePageHelper.showExitDialog(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes each registration made in onCreate, so the receivers and shared managers stop
        // calling into this destroyed activity.
        broadcastRegistry.unregister();
        chatManager.removeListener(chatCallback);
        downloadStats.removeListener(downloadListener);
        // Windows still showing are dismissed so they do not outlive the activity.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
    }
}
