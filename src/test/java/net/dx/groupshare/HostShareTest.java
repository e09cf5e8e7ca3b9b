package net.dx.groupshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.homepage.PersonalShareActivity;
import net.talrolor.utils.ZWifiApUtil;

/** The host's side of a share: the phone that joins is listed on 我的共享, and dropped when it leaves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class HostShareTest {

    @Test
    public void aPhoneThatJoinsIsListedAndDroppedWhenItLeaves() throws Exception {
        Start phone = new Start();
        phone.launch();
        phone.inputs(Start.FIRST_RUN + ";tap create_home");
        ListView users = (ListView) phone.top().findViewById(R.id.usershare_lv);// nobody online: header and footer
        users.performItemClick(users.getChildAt(0), 0, 0);
        users.performItemClick(users.getChildAt(users.getChildCount() - 1), users.getCount() - 1, 0);
        phone.run();
        assertEquals(PersonalShareActivity.class, phone.top().getClass());
        UserInfoBean joiner = new UserInfoBean();
        joiner.id = UserInfoBean.macAddress2Id("02:00:00:00:00:0b");
        joiner.setNickname("小红");
        ManageCenter.getInstance().commManager.sendRequestJoin("127.0.0.1", joiner);// as the joining phone's app asks
        phone.input("wait 2");
        View share = phone.top().getWindow().getDecorView();
        assertNotNull(Start.shown(share, "小红"));

        // its Wi-Fi dropped: the hotspot's station monitor reports it gone
        ManageCenter.getInstance().apManager.onStationChanged(false,
                new ZWifiApUtil.ClientScanResult("127.0.0.1", "02:00:00:00:00:0b", "wlan0", false));
        phone.input("wait 1");
        assertNull(Start.shown(share, "小红"));
    }
}
