/*
 * Forwards incoming chat text to MainActivity's handler so the UI changes run in handleMessage.
 * Text from multichat_user_id increments chatMessageCount and is sent as message 7 with the count
 * in arg1 and the text as obj; text from any other sender is wrapped in a ChatMSgBean and sent as
 * message 8.
 */
package net.dx.groupshare;

import android.os.Message;

import net.dx.cye.bean.ChatMSgBean;
import net.dx.cye.transmission.view.NotifyChatMsgListener;

class MainChatCallback extends NotifyChatMsgListener {
    final MainActivity activity;

    MainChatCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void appendText(String usrId, String usrName, CharSequence msg) {
        super.appendText(usrId, usrName, msg);
        if (usrId.equals("multichat_user_id")) {
            activity.chatMessageCount = 1 + activity.chatMessageCount;
            Message msgObj = activity.handler.obtainMessage(7, activity.chatMessageCount, -1, msg);
            msgObj.sendToTarget();
            return;
        }
        ChatMSgBean bean = new ChatMSgBean();
        bean.setUsrId(usrId);
        bean.setMsg(msg);
        Message msgObj2 = activity.handler.obtainMessage(8, -1, -1, bean);
        msgObj2.sendToTarget();
    }
}
