/*
 * Checks that starting a share from the home screen moves the phone from the home Wi-Fi onto its
 * own hotspot, and that leaving the share page moves it back. A REQUES_USER_ONLINE handler queues
 * the address of each station that is asked who it is, and the test polls that queue. After
 * create_home, the hotspot must be on, with an SSID built from the user that decodes to the
 * nickname. The share page must be on top, with the manager in AP state as host. After back and
 * 确定, the home screen returns, on HomeWifi, in route state.
 */
package net.dx.groupshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dx.chat.comm.CommHelper;
import net.dx.chat.comm.DataBodyBean;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.helper.WifiHomeHelper;
import net.dx.cye.homepage.PersonalShareActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CreateShareTest {

    @Test
    public void creatingAShareTurnsTheHotspotOnAndLeavingItReturnsToTheWifi() throws Exception {
        Start phone = new Start();
        phone.launch();
        phone.inputs(Start.FIRST_RUN);
        // A blocking queue lets the test wait up to ten seconds for the question, which arrives on
        // another thread after the share starts.
        final BlockingQueue<String> asked = new LinkedBlockingQueue<String>();
        Map<DataBodyBean.DataType, CommHelper.DataHandler> handlers = new HashMap<DataBodyBean.DataType, CommHelper.DataHandler>();
        handlers.put(DataBodyBean.DataType.REQUES_USER_ONLINE, new CommHelper.DataHandler() {
            public void onData(String ip, DataBodyBean body) {
                asked.add(ip);
            }

            public void onDataChanged(DataBodyBean body, boolean isSendSuccess) {
            }
        });
        ManageCenter.getInstance().commManager.addDataHandler(handlers);
        phone.input("tap create_home");// 创建共享

        assertTrue(phone.wifiManager.isWifiApEnabled());
        WifiConfiguration hotspot = phone.wifiManager.getWifiApConfiguration();
        // The expected SSID comes from buildSsid on the same user info, so this check does not
        // depend on how the nickname is encoded.
        assertEquals(WifiHomeHelper.getInstance().buildSsid(CrashApplication.getInstance().getUserInfo()), hotspot.SSID);
        assertEquals("小明", WifiHomeHelper.getInstance().decodeNickname(hotspot.SSID));
        assertEquals(PersonalShareActivity.class, phone.top().getClass());
        assertEquals(ManageCenter.STATE.AP_STATE, ManageCenter.getInstance().getCurrentState());
        assertTrue(ManageCenter.getInstance().apManager.isHostMode());
        // the station that was on the hotspot before the share showed (this machine) is asked who it is
        assertNotNull(asked.poll(10, TimeUnit.SECONDS));

        phone.input("back");
        // Leaving the share asks for confirmation; the phone only returns to the home screen and
        // the home Wi-Fi once 确定 is tapped.
        phone.input("tap 确定");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("HomeWifi", WifiHomeHelper.getInstance().getCurrentSsid());
        assertEquals(ManageCenter.STATE.ROUTE_STATE, ManageCenter.getInstance().getCurrentState());
    }
}
