package net.dx.groupshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dx.cye.helper.ManageCenter;
import net.dx.cye.helper.WifiHomeHelper;
import net.dx.cye.homepage.PersonalShareActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CreateShareTest {

    @Test
    public void creatingAShareTurnsTheHotspotOnAndTheShareShows() throws Exception {
        Start phone = new Start();
        phone.launch();
        phone.inputs(Start.FIRST_RUN);
        phone.input("tap create_home");// 创建共享

        assertTrue(phone.wifiManager.isWifiApEnabled());
        WifiConfiguration hotspot = phone.wifiManager.getWifiApConfiguration();
        assertEquals(WifiHomeHelper.getInstance().buildSsid(CrashApplication.getInstance().getUserInfo()), hotspot.SSID);
        assertEquals("小明", WifiHomeHelper.getInstance().decodeNickname(hotspot.SSID));
        assertEquals(PersonalShareActivity.class, phone.top().getClass());
        assertEquals(ManageCenter.STATE.AP_STATE, ManageCenter.getInstance().getCurrentState());
        assertTrue(ManageCenter.getInstance().apManager.isHostMode());
    }
}
