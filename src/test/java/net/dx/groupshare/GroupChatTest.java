/*
 * Feeds one group-chat message from 小红 into the phone. It checks that the message raises the
 * unread badge on the home screen and shows with her name in the group chat, and then sends an
 * answer. The answer is the last message this phone sent in the group's history, which is kept
 * under the group target id, and it must have gone out. Leaving the chat must hide the badge.
 */
package net.dx.groupshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dorrovo.net.MessageManager;
import net.dx.chat.comm.DataBodyBean;
import net.dx.chat.comm.Loopback;
import net.dx.cye.bean.ChatData;

/** Group chat with another phone on the Wi-Fi: what it says shows with its name, counted until read; answers go out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class GroupChatTest {

    @Test
    public void messagesOfOthersShowWithTheirNameAndTheBadgeClearsOnceTheChatWasOpen() throws Exception {
        Start phone = new Start();
        phone.launch();
        phone.inputs(Start.FIRST_RUN);
        Loopback.peer("CY_02000000000B", "小红");
        ChatData hello = new ChatData();// as the other phone's group chat sends it
        hello.remoteId = "CY_02000000000B";
        hello.remoteName = "小红";
        // The target id multichat_user_id marks the message as group chat, and the history is read
        // later under the same key.
        hello.targetId = "multichat_user_id";
        hello.msgContent = "你好";
        Loopback.peerSends(DataBodyBean.DataType.DYNAMIC_RADIO, hello);
        phone.input("wait 2");
        MainActivity main = (MainActivity) phone.top();
        assertEquals(View.VISIBLE, main.unreadBadge.getVisibility());

        phone.input("tap user_share_dynamic");// 群聊
        View chat = phone.top().getWindow().getDecorView();
        assertNotNull(Start.shown(chat, "你好"));
        assertNotNull(Start.shown(chat, "小红"));
        phone.inputs("text ay_base_chat_input 收到;tap ay_base_chat_input_send;wait 2");
        // The loop keeps the latest message that was not received, so after it answer holds this
        // phone's most recent message in the group.
        ChatData answer = null;
        for (ChatData message : MessageManager.getInstance(phone.app).getChatHistory("multichat_user_id")) {
            answer = message.isReceiver() ? answer : message;
        }
        assertEquals("收到", answer.msgContent);
        assertTrue(answer.sendStatus);// out to the others
        phone.input("back");
        // The badge is checked on the same home screen object taken before the chat was opened, so
        // it must have been hidden by reading the chat.
        assertEquals(View.GONE, main.unreadBadge.getVisibility());
    }
}
