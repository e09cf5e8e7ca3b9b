package net.dx.chat.comm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import net.dorrovo.net.NetUtil;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.FilePackage;

import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.helper.ManageCenter;
import net.talrolor.utils.FileUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** For tests where the app is its own peer on 127.0.0.1. */
public class Loopback {

    /** The phone is on Wi-Fi at 127.0.0.1, and the app in route mode there. */
    public static ManageCenter joinRoute() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        ManageCenter center = ManageCenter.getInstance();
        center.setCurrentState(ManageCenter.STATE.ROUTE_STATE);
        return center;
    }

    /** Another phone's app on this Wi-Fi, at 127.0.0.1 as this machine is, announces itself, as its heartbeat does. */
    public static UserInfoBean peer(String id, String nickname) {
        UserInfoBean peer = new UserInfoBean();
        peer.id = id;
        peer.ip = "127.0.0.1";
        peer.setNickname(nickname);
        ManageCenter.getInstance().routeManager.updateUser(peer);
        return peer;
    }

    /** The other phone's app sends the phone this, keyed as its CommHelper keys each body. */
    public static void peerSends(DataBodyBean.DataType type, Object data) {
        UdpSender.getInstance(RuntimeEnvironment.getApplication())
                .addBody(new DataBodyBean(type, true, CommHelper.appendDeviceId("127.0.0.1"), data));
    }

    /** The other phone's app shares these files, served from its file server (here, this machine's), as its CommHelper tells. */
    public static void peerShares(String id, File... files) {
        Context app = RuntimeEnvironment.getApplication();
        Map<String, FileInfoBean> map = new HashMap<String, FileInfoBean>();
        for (File file : files) {// as the other phone's file chooser describes each
            FileInfoBean info = new FileInfoBean(id, file.getAbsolutePath());
            info.setName(file.getName());
            info.setSize(file.length());
            info.setTime(file.lastModified());
            info.setFilePath(file.getAbsolutePath());
            info.setType(FileUtil.getFileType(file, app));
            info.setMime(FileUtil.getMimeType(file, app));
            info.setFileUrl("http://127.0.0.1:" + NetUtil.getHttpPort() + file.getAbsolutePath());
            map.put(info.getId(), info);
        }
        FilePackage shared = new FilePackage(id, true, map);
        shared.msg = "共享了 " + files.length + "个文件";
        peerSends(DataBodyBean.DataType.ADD_OR_REMOVE_FILE, shared);
    }

    /**
     * Waits until the app's answers to itself are over (every body acknowledged), so that it can be
     * stopped: a late answer would be queued on the stopped sender and resent to the next test.
     */
    public static void settle() throws InterruptedException {
        UdpSender sender = MulticastDataReceiver.getInstance(RuntimeEnvironment.getApplication()).replySender;
        for (int quiet = 0, i = 0; quiet < 5 && i < 200; i++) {
            Thread.sleep(50);
            quiet = sender.pendingBodies.isEmpty() ? quiet + 1 : 0;
        }
    }
}
