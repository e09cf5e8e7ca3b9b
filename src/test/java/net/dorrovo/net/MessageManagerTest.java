package net.dorrovo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dx.chat.comm.Loopback;
import net.dx.cye.bean.ChatData;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.transmission.view.IChatMsgListener;
import net.dx.groupshare.CrashApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 5: chat through MessageManager on a router whose only peer is this machine (127.0.0.1), so each
 * message sent also comes back in as the peer's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CrashApplication.class)
public class MessageManagerTest {

    ManageCenter center;
    MessageManager manager;
    final BlockingQueue<ChatData> p2pIn = new LinkedBlockingQueue<ChatData>();
    final BlockingQueue<ChatData> multiIn = new LinkedBlockingQueue<ChatData>();
    /**
     * Each entry has the form userId/dataId/sent, for example "CY_PEER/m1/true".
     */
    final BlockingQueue<String> flags = new LinkedBlockingQueue<String>();

    /**
     * Only getEtype, setFlag and sendChatData do anything. setFlag feeds the shared flags queue
     * and sendChatData feeds this listener's queue.
     */
    class Listener implements IChatMsgListener {
        final Etype type;
        final BlockingQueue<ChatData> in;

        Listener(Etype type, BlockingQueue<ChatData> in) {
            this.type = type;
            this.in = in;
        }

        public Etype getEtype() {
            return type;
        }

        public void appendText(String serverIp, String id, CharSequence msg) {
        }

        public void setFlag(String userId, String dataId, boolean sent) {
            flags.add(userId + "/" + dataId + "/" + sent);
        }

        public void sendChatData(String serverIP, ChatData chatData) {
            in.add(chatData);
        }

        public void onFinish() {
        }
    }

    @Before
    public void setUp() throws Exception {
        center = Loopback.joinRoute();
        UserInfoBean peer = new UserInfoBean();
        peer.id = "CY_PEER";
        peer.ip = "127.0.0.1";
        center.routeManager.updateUser(peer);
        manager = MessageManager.getInstance(RuntimeEnvironment.getApplication());
        manager.onStart(new Listener(IChatMsgListener.Etype.p2p, p2pIn));
        manager.onStart(new Listener(IChatMsgListener.Etype.multiChat, multiIn));
    }

    @After
    public void tearDown() throws Exception {
        manager.clearHistory();
        Loopback.settle();
        center.release();
    }

    private static ChatData chat(String id, String targetId, String text) {
        ChatData chat = new ChatData();
        chat.id = id;
        // The sender id is the package name, so the copy that loops back can be recognised by its
        // remoteId.
        chat.remoteId = AppConfig.APP_PACKAGE_NAME;
        chat.targetId = targetId;
        chat.msgContent = text;
        return chat;
    }

    private static ChatData next(BlockingQueue<ChatData> in, String text) throws Exception {
        // Waits up to 10 s for each message and skips any whose content differs. It returns null
        // once a wait times out, so a missing message fails the caller's assertion.
        for (ChatData msg = in.poll(10, TimeUnit.SECONDS); msg != null; msg = in.poll(10, TimeUnit.SECONDS)) {
            if (text.equals(msg.msgContent)) {
                return msg;
            }
        }
        return null;
    }

    @Test
    public void oneToOneAndGroupMessagesAreSentKeptAndHandedToListeners() throws Exception {
        ChatData p2p = chat("m1", "CY_PEER", "你好");
        // Here removeMessage with a peer id is the call that sends the one-to-one message.
        // Afterwards the message is first in that peer's history and comes back through the p2p
        // listener.
        assertTrue(manager.removeMessage("CY_PEER", p2p));
        assertEquals(p2p, manager.getChatHistory("CY_PEER").get(0));
        assertEquals(AppConfig.APP_PACKAGE_NAME, next(p2pIn, "你好").remoteId);
        // The delivery flag reaches the listener and also sets sendStatus on the same ChatData
        // object.
        assertEquals("CY_PEER/m1/true", flags.poll(10, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, p2p.sendStatus);

        // This target id routes the message to the multiChat listener, not the p2p one.
        ChatData group = chat("m2", "multichat_user_id", "大家好");
        assertTrue(manager.addMessage(group));
        assertTrue(manager.getChatHistory("multichat_user_id").contains(group));
        assertEquals("m2", next(multiIn, "大家好").id);

        // Torn down and fetched again, the manager has no listener yet, and a group message still goes out.
        manager.clearHistory();
        manager = MessageManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(manager.addMessage(chat("m3", "multichat_user_id", "还在吗")));
    }
}
