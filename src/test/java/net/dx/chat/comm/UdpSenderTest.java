package net.dx.chat.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dx.cye.bean.ChatData;
import net.dx.groupshare.CrashApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 3: a chat body sent through UdpSender to this machine (127.0.0.1) and its data receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CrashApplication.class)
public class UdpSenderTest {

    MulticastDataReceiver receiver;
    UdpSender sender;
    /**
     * These queues are filled from the receiver and sender threads and polled by the test, and
     * poll gives up after its timeout.
     */
    final BlockingQueue<DataBodyBean> received = new LinkedBlockingQueue<DataBodyBean>();
    final BlockingQueue<Boolean> reports = new LinkedBlockingQueue<Boolean>();

    @Before
    public void setUp() {
        receiver = MulticastDataReceiver.getInstance(RuntimeEnvironment.getApplication());
        // The bodies and the acks for them travel through this one sender and receiver pair.
        sender = receiver.replySender;
        receiver.addListener(new MulticastDataReceiver.DataListener() {
            public void onData(String ip, DataBodyBean body) {
                received.add(body);
            }
        });
        sender.addListener(new UdpSender.SendListener() {
            public void onBodySent(DataBodyBean body, boolean correct) {
                reports.add(correct);
            }
        });
        receiver.start();
    }

    @After
    public void tearDown() {
        sender.clearCaches();
        receiver.release();
        sender.resetInstance();
    }

    @Test
    public void bigBodyArrivesWholeIsAckedAndDeliveredOnce() throws Exception {
        StringBuilder text = new StringBuilder();
        // The loop stops once the text reaches 3 * 8192 characters. The Chinese characters take
        // three bytes each in UTF-8, so the body spans several 8 KiB chunks.
        while (text.length() < 3 * 8192) {
            text.append("消息abc").append(text.length());
        }
        ChatData chat = new ChatData();
        chat.msgContent = text.toString();
        // The run number is the peer IP joined to a send time. The second test shows that an older
        // time brings expiry closer.
        String runNumber = "127.0.0.1-" + System.currentTimeMillis();
        sender.addBody(new DataBodyBean(DataBodyBean.DataType.REQUEST_CHAT, true, runNumber, chat));

        // poll returns null on timeout, so a body that never arrives fails on the next line
        // instead of blocking.
        DataBodyBean body = received.poll(10, TimeUnit.SECONDS);
        assertEquals(text.toString(), body.getData(ChatData.class).msgContent);
        assertEquals(Boolean.TRUE, reports.poll(10, TimeUnit.SECONDS));

        // The same body again: acknowledged, but not handed on a second time.
        sender.addBody(new DataBodyBean(DataBodyBean.DataType.REQUEST_CHAT, true, runNumber, chat));
        // The second send reuses the same run number.
        assertEquals(Boolean.TRUE, reports.poll(10, TimeUnit.SECONDS));
        // A null after one second means the receiver did not deliver the repeated run number
        // again.
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void unacknowledgedBodyIsReportedFailedWhenItExpires() throws Exception {
        // A body that wants no ack is never acknowledged; it is 28 s old, so it expires soon.
        String runNumber = "127.0.0.1-" + (System.currentTimeMillis() - 28000);
        sender.addBody(new DataBodyBean(DataBodyBean.DataType.CANCEL, false, runNumber, "id"));

        // The Boolean is unboxed, so a missing report after 10 s fails here as well as a true one.
        assertFalse(reports.poll(10, TimeUnit.SECONDS));
        // The count is checked with at least one rather than exactly one.
        assertTrue(received.size() >= 1);
    }
}
