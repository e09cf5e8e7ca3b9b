/*
 * Tests peer discovery and joining over a loopback route from Loopback.joinRoute. A plain UDP
 * socket sends Gson-encoded RoutePackage announcements to port 27247 on 127.0.0.1. A data handler
 * registered for RESPONSE_JOIN and RESPONSE_INIT_SHARE queues each answer the app sends back to
 * its own join requests. The tests cover a user kept by heartbeats and dropped once stale,
 * receivers that keep working across repeated stop and start, and a join answered with the member
 * list and the local share list. tearDown calls Loopback.settle before releasing the route.
 */
package net.dx.chat.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dx.cye.bean.AdPackage;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.RoutePackage;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.helper.ManageCenter;
import net.dx.groupshare.CrashApplication;
import net.talrolor.utils.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 4: discovery and joining on a router, this machine (127.0.0.1) standing for the network;
 * the peer's packets come from a plain socket or from this app itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CrashApplication.class)
public class DiscoveryTest {

    ManageCenter center;
    /**
     * Answers of both registered types land here, so readers must check dataType.
     */
    final BlockingQueue<DataBodyBean> answers = new LinkedBlockingQueue<DataBodyBean>();

    @Before
    public void setUp() throws Exception {
        center = Loopback.joinRoute();
        CommHelper.DataHandler handler = new CommHelper.DataHandler() {
            public void onData(String ip, DataBodyBean body) {
                answers.add(body);
            }

            public void onDataChanged(DataBodyBean body, boolean isSendSuccess) {
            }
        };
        Map<DataBodyBean.DataType, CommHelper.DataHandler> handlers = new HashMap<DataBodyBean.DataType, CommHelper.DataHandler>();
        handlers.put(DataBodyBean.DataType.RESPONSE_JOIN, handler);
        handlers.put(DataBodyBean.DataType.RESPONSE_INIT_SHARE, handler);
        center.commManager.addDataHandler(handlers);
    }

    @After
    public void tearDown() throws Exception {
        Loopback.settle();
        center.release();
    }

    private void sendRoute(int type, UserInfoBean user) throws Exception {
        RoutePackage routePackage = new RoutePackage();
        // The tests rely on type 1 adding the user to the route and type 0 refreshing that user's
        // heartbeat.
        routePackage.type = type;
        routePackage.bean = user;
        byte[] data = new Gson().toJson(routePackage).getBytes();
        DatagramSocket socket = new DatagramSocket();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 27247));
        socket.close();
    }

    private UserInfoBean waitForUser(String id) throws Exception {
        // Up to 100 rounds of 50 ms, about 5 s. It returns null if the user never appears.
        for (int i = 0; i < 100 && center.routeManager.getUser(id) == null; i++) {
            Thread.sleep(50);
        }
        return center.routeManager.getUser(id);
    }

    @Test
    public void announcedUserIsKeptByHeartbeatsAndDroppedWhenTheyStop() throws Exception {
        UserInfoBean peer = new UserInfoBean();
        peer.id = "CY_PEER1";
        sendRoute(1, peer);
        UserInfoBean known = waitForUser("CY_PEER1");
        assertNotNull(known);
        // The address is taken from where the packet came from, not from the bean, which carries
        // no ip.
        assertEquals("127.0.0.1", known.ip);

        // Zeroed so the loop below can tell when a heartbeat has been recorded.
        known.heartbeat = 0;
        sendRoute(0, peer);
        for (int i = 0; i < 100 && known.heartbeat == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(System.currentTimeMillis() - known.heartbeat < 10000);

        // A heartbeat 61000 ms old is stale enough for HeartbeatTask to drop the user.
        known.heartbeat = System.currentTimeMillis() - 61000;
        new HeartbeatTask(center.commManager).run();
        assertNull(center.routeManager.getUser("CY_PEER1"));
    }

    @Test
    public void receiversStoppedAndStartedAgainAtOnceAreOpen() throws Exception {
        UserInfoBean joiner = new UserInfoBean();
        joiner.id = "CY_PEER3";
        // Six quick stop and start cycles. In each one a join must still be answered.
        for (int cycle = 0; cycle < 6; cycle++) {
            Thread.sleep(200);// the receive loops wait on their sockets
            center.commManager.stop();// as leaving the router for a share does
            center.commManager.start();
            center.commManager.sendRequestJoin("127.0.0.1", joiner);
            DataBodyBean body;
            do {
                body = answers.poll(10, TimeUnit.SECONDS);
            } while (body != null && body.dataType != DataBodyBean.DataType.RESPONSE_JOIN);
            assertNotNull(body);
        }
        UdpSender sender = MulticastDataReceiver.getInstance(null).replySender;
        // Waits up to 5 s for every pending reply to be acknowledged.
        for (int i = 0; i < 100 && !sender.pendingBodies.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(sender.pendingBodies.isEmpty());// every body acknowledged: the ack port is open too
    }

    @Test
    public void joinIsAnsweredWithMembersAndInitShareWithTheShareList() throws Exception {
        // Gives the local user a share with one music file, so the share-list answer has something
        // to check.
        UserInfoBean local = center.getLocalUser();
        ShareInfoBean share = new ShareInfoBean();
        share.setId(local.id);
        FileInfoBean file = new FileInfoBean(local.id, "f1");
        file.setType(FileUtil.FILE_TYPE.MUSIC);
        file.setFilePath("/sdcard/a.mp3");
        share.addShareFile(file);
        local.setShareInfoBean(share);

        UserInfoBean joiner = new UserInfoBean();
        joiner.id = "CY_PEER2";
        center.commManager.sendRequestJoin("127.0.0.1", joiner);

        AdPackage members = null;
        ShareInfoBean shared = null;
        // Two answers are expected, one of each type, in either order. A timeout leaves body null
        // and fails the test.
        for (int i = 0; i < 2; i++) {
            DataBodyBean body = answers.poll(10, TimeUnit.SECONDS);
            if (body.dataType == DataBodyBean.DataType.RESPONSE_JOIN) {
                members = body.getData(AdPackage.class);
            } else {
                shared = body.getData(ShareInfoBean.class);
            }
        }
        assertTrue(members.isSuccess);
        assertTrue(members.beans.containsKey(local.id));
        assertEquals("/sdcard/a.mp3", shared.getFileList(FileUtil.FILE_TYPE.MUSIC).get(0).getFilePath());
    }
}
