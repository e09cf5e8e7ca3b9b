/*
 * Checks a file moving both ways in a one-to-one chat with 小红. First the phone picks readme.txt
 * from the chat's top-right button, and the last entry in the chat history must be a FileMsg that
 * names it. That same ChatData is then relabelled with her id and name, on the message and on each
 * file in it, and fed back as a REQUEST_CHAT from her, so the phone treats it as received. Tapping
 * the file twice fetches it and then opens it. The last outside intent must be a VIEW whose file
 * holds the source's bytes.
 */
package net.dx.groupshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dorrovo.net.MessageManager;
import net.dx.chat.comm.DataBodyBean;
import net.dx.chat.comm.Loopback;
import net.dx.cye.bean.ChatData;

/** A file in a one-to-one chat: sent from the chat's 传文件, and one received, fetched and opened. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ChatFileTest {

    @Test
    public void aFileIsSentFromTheChatAndAReceivedOneIsFetchedAndOpened() throws Exception {
        Start phone = new Start();
        phone.launch();
        phone.inputs(Start.FIRST_RUN);
        Loopback.peer("CY_02000000000B", "小红");
        phone.inputs("wait 1;tap username");
        phone.inputs("tap comm_top_btn_right;swipe;swipe;swipe;swipe;tap readme.txt;tap ay_file_bottom_btn_right");// 传文件: 文档
        List<ChatData> chat = MessageManager.getInstance(phone.app).getChatHistory("CY_02000000000B");
        // History is in order with the newest message last, so size() - 1 picks the message just
        // sent.
        ChatData sent = chat.get(chat.size() - 1);
        assertEquals(ChatData.Type.FileMsg, sent.msgType);
        assertEquals("readme.txt", sent.fileMsgs.get(0).name);

        // her phone sends the same, as hers: the file on her phone's file server
        sent.remoteId = "CY_02000000000B";
        sent.remoteName = "小红";
        // Each file entry carries its own remoteId, so the files are relabelled as well as the
        // message; otherwise they would still name this phone.
        for (ChatData file : sent.fileMsgs) {
            file.remoteId = "CY_02000000000B";
        }
        Loopback.peerSends(DataBodyBean.DataType.REQUEST_CHAT, sent);
        phone.inputs("wait 2;tap readme.txt;wait 2;tap readme.txt");// fetch it, then open it
        Intent viewer = phone.others.get(phone.others.size() - 1);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        File received = new File(viewer.getData().getPath());
        // The whole contents are compared, so the fetched copy must match the original in Download
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Download/readme.txt").toPath()),
                Files.readAllBytes(received.toPath()));
    }
}
