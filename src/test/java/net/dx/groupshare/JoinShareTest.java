package net.dx.groupshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.helper.WifiHomeHelper;
import net.dx.device.HotspotWifiManager;

/** The joiner's side of a share: the phone finds another phone's share nearby, joins it and asks to come in; a join that the app's closing cancels ends there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class JoinShareTest {

    @Test
    public void aPhoneFindsAShareByItsHostsNicknameAndJoinsIt() throws Exception {
        File air = Files.createTempDirectory("air").toFile();
        System.setProperty("net.dx.air", air.getPath());
        Start phone = new Start();
        phone.launch();
        phone.inputs(Start.FIRST_RUN);

        // the other phone, whose share is on the same air; its broadcasts are its own
        File stations = File.createTempFile("stations", "");
        HotspotWifiManager other = new HotspotWifiManager(new ContextWrapper(phone.app) {
            @Override
            public void sendBroadcast(Intent intent) {
            }
        }, air, "02:00:00:00:00:0a", "127.0.0.1", stations);
        UserInfoBean host = new UserInfoBean();
        host.setNickname("小红");
        WifiConfiguration share = WifiHomeHelper.getInstance().getManager().prepareConfiguration(WifiHomeHelper.getInstance().buildSsid(host));
        other.setWifiApEnabled(share, true);
        phone.run();

        phone.inputs("tap comm_top_tv_center;tap 小红;tap 继续;wait 2");// 附近的共享, then leave HomeWifi for it
        assertEquals(share.SSID, WifiHomeHelper.getInstance().getCurrentSsid());
        assertEquals("127.0.0.1", WifiHomeHelper.getInstance().getIp());
        assertTrue(new String(Files.readAllBytes(stations.toPath()), "UTF-8").contains("02:00:00:00:00:00"));
        assertEquals(ManageCenter.STATE.AP_STATE, ManageCenter.getInstance().getCurrentState());
        MainActivity main = (MainActivity) phone.top();
        assertEquals("小红", main.centerText.getText().toString());
        assertEquals(100, main.progressBar.getProgress());// joined: the host answered

        MainService service = (MainService) phone.services.get(MainService.class).get();
        service.handleServiceCommand(true);// joining again, it waits for the Wi-Fi to connect
        Thread.sleep(500);
        int sent = shadowOf(phone.app).getBroadcastIntents().size();
        phone.services.get(MainService.class).destroy();// the app closes meanwhile: the join ends there
        Thread.sleep(1000);
        List<Intent> broadcasts = shadowOf(phone.app).getBroadcastIntents();
        for (Intent intent : broadcasts.subList(sent, broadcasts.size())) {
            assertNotEquals("net.dx.cye.UI_CHANGED_ACTION", intent.getAction());
        }
    }
}
