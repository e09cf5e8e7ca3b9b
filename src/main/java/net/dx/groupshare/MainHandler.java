/*
 * Dispatches MainActivity's UI messages by msg.what. Messages 0, 1 and 4 step the loading bar to
 * 10, 67 and 68; 5 finishes loading, attaches the user list and shows or hides the first-run
 * guide; 7 and 8 come from MainChatCallback and update the group-chat badge or one user's last
 * message; 9 reports a failed join; 10 renders download task counts. Only 5 and 6 leave the switch
 * by break, reaching the shared tail that refreshes the user list, the self-only or list view and
 * the file hints.
 */
package net.dx.groupshare;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.Date;

import net.dx.cye.bean.ChatMSgBean;
import net.dx.cye.bean.PageInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.homepage.HomePageHelper;
import net.talrolor.utils.Logger;
import net.talrolor.utils.StringUtil;

class MainHandler extends Handler {
    final MainActivity activity;

    MainHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // The progress bar may be null, so each progress step checks it before setting a
                // value.
                if (this.activity.progressBar != null) {
                    this.activity.progressBar.setProgress(10);
                    return;
                }
                return;
            case 1:
                Logger.d(this.activity.tag, "第二补finish");
                if (this.activity.progressBar != null) {
                    this.activity.progressBar.setProgress(67);
                    return;
                }
                return;
            case 4:
                if (this.activity.progressBar != null) {
                    this.activity.progressBar.setProgress(68);
                    return;
                }
                return;
            case 5:
                if (this.activity.progressBar != null) {
                    this.activity.progressBar.setProgress(100);
                }
                // Data is loaded here only when the launching intent has no extras and
                // needsRefresh is false; the flag is cleared afterwards either way.
                if (this.activity.getIntent().getExtras() == null) {
                    Logger.d("MainActivity", "it 是null！");
                    if (!this.activity.needsRefresh) {
                        this.activity.loadData();
                    }
                }
                this.activity.needsRefresh = false;
                // Registers the activity again as both broadcast listeners, which
                // CreateShareClickListener2 sets to null before leaving this screen.
                this.activity.broadcastRegistry.setHomeManageListener(this.activity);
                this.activity.broadcastRegistry.setShareFileListener(this.activity);
                // Prevents a second header from being added if message 5 is handled more than
                // once.
                if (this.activity.listView.getHeaderViewsCount() == 0) {
                    this.activity.listView.addHeaderView(this.activity.headerView);
                }
                this.activity.userAdapter.attachTo(this.activity.listView);
                this.activity.listView.setAdapter(this.activity.userAdapter);
                // The first-run guide shows while this flag is true, and an absent key counts as
                // true.
                if (this.activity.prefs.getBoolean("sp_main_activity_first", true)) {
                    this.activity.guideView.setVisibility(View.VISIBLE);
                    // The guide image is placed only when the current SSID yields a non-empty
                    // display name; otherwise the overlay becomes visible with no image layout and
                    // no click listener set here.
                    if (!StringUtil.isEmpty(this.activity.appHelper.displaySsid(this.activity.appHelper.getCurrentSsid()))) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        int[] location = new int[2];
                        this.activity.centerText.getLocationOnScreen(location);
                        int centerY = location[1];
                        this.activity.guideImage.setImageResource(R.drawable.guide_image1);
                        // The top margin is the title's on-screen y minus prefs.getTopOffset();
                        // for example y 210 with offset 50 gives a margin of 160.
                        params.setMargins(0, centerY - this.activity.prefs.getTopOffset(), 0, 0);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        this.activity.guideImage.setLayoutParams(params);
                        // Step 11 is the value GuideClickListener reads back from this tag.
                        this.activity.guideView.setTag(Integer.valueOf(11));
                        this.activity.guideView.setOnClickListener(new GuideClickListener(this));
                    }
                    // break instead of return, so the user-list refresh after the switch also runs
                    // for message 5.
                    break;
                }
                this.activity.guideView.setVisibility(View.GONE);
                break;
            case 6:
                // Message 6 does nothing itself but breaks to the shared refresh after the switch.
                break;
            case 7:
                this.activity.unreadBadge.setVisibility(View.VISIBLE);
                // The badge caps at 99: an arg1 of 150 shows 99, while 42 shows 42.
                if (msg.arg1 > 99) {
                    this.activity.unreadBadge.setText("99");
                } else {
                    this.activity.unreadBadge.setText(new StringBuilder(String.valueOf(msg.arg1)).toString());
                }
                this.activity.lastMessageView.setVisibility(View.VISIBLE);
                this.activity.lastMessageView.setText((CharSequence) msg.obj);
                return;
            case 8:
                Date date = new Date();
                String usrId = ((ChatMSgBean) msg.obj).getUsrId();
                CharSequence msgCon = ((ChatMSgBean) msg.obj).getMsg();
                // A found sender is marked unseen and given the message and the current time, then
                // users is re-sorted with userComparator and handed back to the adapter.
                UserInfoBean userInfo = HomePageHelper.findUserById(usrId, this.activity.users);
                if (userInfo != null) {
                    userInfo.isSeen = false;
                    userInfo.lastSequence = msgCon;
                    userInfo.time = date;
                    Collections.sort(this.activity.users, this.activity.userComparator);
                    this.activity.userAdapter.setItems(this.activity.users);
                    return;
                }
                // A sender missing from users is only logged as offline, and its message is
                // dropped.
                Logger.d(this.activity.tag, String.format("user[%s] has offline", new Object[]{usrId}));
                return;
            case 9:
                this.activity.showShortToast("加入失败");
                this.activity.refreshState(true, true);
                return;
            case 10:
                // The bean's fields carry download stats here: pageSize is the task count,
                // pageIndex the successes, total the failures, and hasMore decides whether the
                // unfinished icon shows.
                PageInfoBean pageInfo = (PageInfoBean) msg.obj;
                int taskCount = pageInfo.getPageSize();
                boolean hasMore = pageInfo.isHasMore();
                int successCount = pageInfo.getPageIndex();
                int failCount = pageInfo.getTotal();
                this.activity.taskCountText.setText(new StringBuilder(String.valueOf(taskCount)).toString());
                // Zero tasks hides the whole status area and returns before any count text is
                // built.
                if (taskCount == 0) {
                    this.activity.unfinishedIcon.setVisibility(View.GONE);
                    this.activity.statusText.setVisibility(View.GONE);
                    this.activity.failText.setVisibility(View.GONE);
                    this.activity.progressLayout.setVisibility(View.GONE);
                    return;
                }
                this.activity.statusText.setVisibility(View.VISIBLE);
                if (hasMore) {
                    this.activity.unfinishedIcon.setVisibility(View.VISIBLE);
                } else {
                    this.activity.unfinishedIcon.setVisibility(View.GONE);
                }
                // All tasks succeeded: the summary line shows the total and the progress row and
                // fail text are hidden.
                if (successCount == taskCount) {
                    this.activity.statusText.setText(new StringBuilder(String.valueOf(taskCount)).append("个任务已全部下载完成！").toString());
                    this.activity.progressLayout.setVisibility(View.GONE);
                    this.activity.loadingIcon.clearAnimation();
                    this.activity.failText.setVisibility(View.GONE);
                    return;
                }
                this.activity.statusText.setText("已下载" + successCount + "个/总共" + taskCount + "个");
                this.activity.failText.setVisibility(View.VISIBLE);
                // No failures yet, so everything not succeeded is pending and the progress
                // animation runs; 10 tasks with 6 done shows 4 left.
                if (failCount == 0) {
                    this.activity.failText.setText("还剩下" + (taskCount - successCount) + "个文件未下载");
                    this.activity.progressLayout.setVisibility(View.VISIBLE);
                    this.activity.loadingIcon.setAnimation(AnimationUtils.loadAnimation(this.activity.currentActivity, R.anim.anim_trans_progress));
                    return;
                } else if (failCount + successCount == taskCount) {
                    this.activity.failText.setText(new StringBuilder(String.valueOf(taskCount - successCount)).append("个下载失败").toString());
                    this.activity.progressLayout.setVisibility(View.GONE);
                    this.activity.loadingIcon.clearAnimation();
                    return;
                } else {
                    // Some tasks failed and some are pending: 10 tasks, 6 done, 1 failed shows 1
                    // failed and 10 − 1 − 6 = 3 not downloaded.
                    this.activity.progressLayout.setVisibility(View.VISIBLE);
                    this.activity.loadingIcon.setAnimation(AnimationUtils.loadAnimation(this.activity.currentActivity, R.anim.anim_trans_progress));
                    this.activity.failText.setText(new StringBuilder(String.valueOf(failCount)).append("个失败,").append((taskCount - failCount) - successCount).append("个未下载").toString());
                    return;
                }
            default:
                return;
        }
        // 消息5和6都会刷新用户列表
        this.activity.userAdapter.setItems(this.activity.users);
        // A total of exactly 1 switches to the self-only view; any other total, including 0, shows
        // the user list.
        int totalUsers = this.activity.userManager.getAllUsers().size();
        if (totalUsers == 1) {
            this.activity.showSelfOnly();
        } else {
            this.activity.showUserList();
        }
        Logger.d(this.activity.tag, "取到总人数" + totalUsers + "除了自己的人数：" + this.activity.users.size());
        // The hint text and per-type counts are recomputed from activity.users after every
        // refresh.
        HomePageHelper.setSharedFilesHint(this.activity.currentActivity, "大家", HomePageHelper.countAllFiles(this.activity.users), this.activity.sharedFilesHint);
        HomePageHelper.updateTypeCounts(this.activity.users, this.activity.shareTypes, this.activity.typeCounter);
    }
}
