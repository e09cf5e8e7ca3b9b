/*
 * Drives one phone through the Start harness into a one-to-one chat with a simulated peer and
 * checks messages going both ways. It sends a text and a held-button voice recording, then reads
 * both back from the chat history. It then has the peer send that same voice record back, followed
 * by a text. Tapping the received voice starts a media player, and the test forces a playback
 * error on it. It then checks the toast, that the chat screen stays on top, and that the peer's
 * text is shown.
 */
package net.dx.groupshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import net.dorrovo.net.MessageManager;
import net.dx.chat.comm.DataBodyBean;
import net.dx.chat.comm.Loopback;
import net.dx.cye.bean.ChatData;
import net.dx.cye.transmission.view.ActivityP2pChart;
import net.dx.device.Microphone;

/** One-to-one chat with another phone: texts both ways, a voice message recorded and sent, one received and played. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = Microphone.class)
public class VoiceChatTest {

    @Test
    public void textsAndVoiceGoBothWaysAndAReceivedVoiceIsPlayed() throws Exception {
        Start phone = new Start();
        phone.launch();
        phone.inputs(Start.FIRST_RUN);
        Loopback.peer("CY_02000000000B", "小红");
        phone.inputs("wait 1;tap username");// 小红's row: the chat with her
        phone.inputs("text ay_base_chat_input 你好;tap ay_base_chat_input_send");
        phone.inputs("tap ay_base_chat_input_audio;hold ay_base_chat_audio 3");// 按住说话
        List<ChatData> chat = MessageManager.getInstance(phone.app).getChatHistory("CY_02000000000B");
        assertEquals("你好", chat.get(0).msgContent);
        ChatData voice = chat.get(chat.size() - 1);
        assertEquals(ChatData.Type.AudioMsg, voice.msgType);
        // The threshold is 106 bytes: an AMR header of 6 bytes plus 2000 / 20 = 100 frames of 20
        // ms each, at one byte or more per frame.
        assertTrue(Files.size(Paths.get(voice.filePath)) > 6 + 2000 / 20);// a recording of more than two seconds

        // her answers, as her phone sends them: her voice from her phone's file server, then a text
        voice.remoteId = "CY_02000000000B";
        // The sent voice record is reused with the peer as its sender and a new id, so the
        // received message points at the file just recorded.
        voice.remoteName = "小红";
        voice.id = "voice-of-xiaohong";
        Loopback.peerSends(DataBodyBean.DataType.REQUEST_CHAT, voice);
        phone.input("wait 2");
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Registered before the tap so that the player the app creates on it is captured; the list
        // is final because the lambda needs it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        phone.input("tap item_chart_receiver_msg");
        ChatData received = chat.get(chat.size() - 1);
        assertTrue(received.isReceiver());
        assertEquals(DataSource.toDataSource(received.filePath), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // A what of 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN; the run() that follows lets the app's
        // error handling and its toast take place.
        players.get(0).invokeErrorListener(1, 0);// the sound fails while it plays
        phone.run();
        assertEquals("语音消息加载失败!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityP2pChart.class, phone.top().getClass());
        ChatData text = new ChatData();
        text.remoteId = "CY_02000000000B";
        text.remoteName = "小红";
        text.msgContent = "你好呀";
        Loopback.peerSends(DataBodyBean.DataType.REQUEST_CHAT, text);
        phone.input("wait 2");
        assertNotNull(Start.shown(phone.top().getWindow().getDecorView(), "你好呀"));
    }
}
