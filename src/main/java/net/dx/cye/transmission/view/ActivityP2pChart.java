/*
 * One-to-one chat screen. Setup reads the peer's id from the launching intent and looks the user
 * up. If the user is found, it sets the title and send-file button, posts an init runnable, and
 * gets the file selector and download managers. If not, it backs out of the screen. When the file
 * picker returns, onActivityResult builds one file message that holds a child message for each
 * distinct selected path and sends it. onDestroy removes the download listener only if setup got
 * as far as adding it.
 */
package net.dx.cye.transmission.view;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dx.cye.bean.ChatData;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.dorrovo.net.DownloadManager;
import net.dorrovo.net.ShareDataManager;
import net.dorrovo.net.ShareDownloadManager;

public class ActivityP2pChart extends ActivityBaseChart {
    public static final String USER_ID_KEY = "user_id";

    /**
     * This field is the same-package ShareDataManager, written out in full because the imported
     * ShareDataManager from net.dorrovo.net is a different type.
     */
    private net.dx.cye.transmission.view.ShareDataManager fileSelector;

    ShareDownloadManager chatClient;

    ShareDataManager shareManager;

    ERunnableChoose runnableChoice = ERunnableChoose.Init_Msg;

    private DownloadManager.TaskListener chatListener = new P2pChartDownloadListener(this);

    @Override
    public ChartMode getChartMode() {
        return ChartMode.P2pChart;
    }

    @Override
    public void setupChart() {
        super.setupChart();
        Intent intent = getIntent();
        // Setup cannot read the peer id without the launching intent, so it fails at once.
        if (intent == null)
            throw new NullPointerException("getIntent is null, so can not get userIp.");

        userId = intent.getStringExtra(USER_ID_KEY);
        UserInfoBean user = webHttpSocket.getUserInfo(userId);
        if (user != null) {
            setTopBar(user.getNickname(), "传文件");
            runnableChoice = ERunnableChoose.Init_Msg;
            chartRunnable = new P2pInitRunnable(this);
            chartView.postDelayed(chartRunnable, 200L);

            rightButton.setOnClickListener(new P2pChoiceClickListener(this));
            fileSelector = net.dx.cye.transmission.view.ShareDataManager.getInstance(currentActivity);
            chatClient = ShareDownloadManager.getInstance(currentActivity);
            chatClient.addListener(chatListener);
            shareManager = ShareDataManager.getInstance(currentActivity);
        } else {
            setTopBar("", "传文件");
            // On this path chatClient and fileSelector stay null, which is why onDestroy checks
            // chatClient before using it.
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chatClient != null) {
            chatClient.removeListener(chatListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 104 that end with RESULT_OK are handled; anything else
        // leaves the chat unchanged.
        if (requestCode == 104 && resultCode == RESULT_OK) {
            Set<Map.Entry<String, FileInfoBean>> value = fileSelector.getFileInfoMap().entrySet();
            if (!value.isEmpty()) {
                ChatData tagData = new ChatData();
                // A new ChatData may not have its file list ready, so one is created before any
                // child is added.
                if (tagData.fileMsgs == null)
                    tagData.fileMsgs = new ArrayList<ChatData>();
                ChatData sendOut;
                // Skips files whose path was already added
                List<String> cache = new ArrayList<String>();
                FileInfoBean fileInfo;
                for (Map.Entry<String, FileInfoBean> entry : value) {
                    fileInfo = entry.getValue();
                    // The check is by file path, not by map key: two entries pointing at the same
                    // path produce only one child message.
                    if (!cache.contains(fileInfo.getFilePath())) {
                        sendOut = (ChatData) fileSelector.createSendData(AppConfig.APP_PACKAGE_NAME,
                                fileInfo);
                        sendOut.msgType = ChatData.Type.FileMsg;
                        sendOut.setChartMsg(false, currentActivity, "");
                        // Each child passes through buildChatData before it is added to the
                        // container.
                        sendOut = buildChatData(sendOut);
                        tagData.fileMsgs.add(sendOut);
                        cache.add(fileInfo.getFilePath());
                    }
                }
                cache.clear();
                tagData.msgType = ChatData.Type.FileMsg;
                // The text carries the count after duplicates are dropped; for example, three
                // entries of which two share a path give a count of 2.
                tagData.setChartMsg(false, currentActivity, String.format("我给你发送了 (%s) 个文件", tagData.fileMsgs.size()));
                // All selected files travel together as one message, not one message per file.
                sendMessage(tagData);
            }
        }
    }

}
