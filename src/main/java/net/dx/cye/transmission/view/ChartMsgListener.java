/*
 * Relays chat events for the chart screen onto its handler. A new message posts the chart's
 * messageRunnable. A send flag for the open conversation posts a ChooseTask that carries the
 * message id and status. A finished connection shows a toast and posts the reconnect runnable 200
 * ms later. getEtype reports the chat kind from the chart's mode.
 */
package net.dx.cye.transmission.view;

import net.dx.cye.bean.ChatData;
import net.talrolor.utils.Logger;

class ChartMsgListener extends NotifyChatMsgListener {
    final ActivityBaseChart chart;

    ChartMsgListener(ActivityBaseChart activityBaseChart) {
        this.chart = activityBaseChart;
    }

    @Override
    public void sendChatData(String userId, ChatData chatData) {
        // 发送消息更新本地数据。
        chart.handler.post(chart.messageRunnable);
    }

    @Override
    public void setFlag(String userId, String msgId, boolean flag) {
        // Flags for any other user are only logged, so another conversation's send status never
        // reaches this screen.
        if (userId.equals(chart.remoteUserId)) {
            // A task of its own per flag: flags that arrive before the handler runs don't overwrite
            // each other.
            ActivityBaseChart.ChooseTask chooseTask = chart.new ChooseTask();
            chooseTask.msgId = msgId;
            chooseTask.sendStatus = flag;
            chooseTask.choice = ActivityBaseChart.ERunnableChoose.SendStatus;
            chart.handler.post(chooseTask);
        } else {
            Logger.c(chart.tag, "msgFeedBack --- : " + userId);
        }
    }

    @Override
    public IChatMsgListener.Etype getEtype() {
        // MultiChart gives multiChat and P2pChart gives p2p; any other mode also falls back to
        // multiChat.
        return chart.chartMode == ActivityBaseChart.ChartMode.MultiChart ? IChatMsgListener.Etype.multiChat
                : chart.chartMode == ActivityBaseChart.ChartMode.P2pChart ? IChatMsgListener.Etype.p2p
                : IChatMsgListener.Etype.multiChat;
    }

    @Override
    public void onFinish() {
        chart.showShortToast("亲,你重新建立了连接");
        // The reconnect runs on the handler 200 ms after the toast, not inside this callback.
        chart.handler.postDelayed(chart.reconnectRunnable, 200);
    }

}
