/*
 * Walks the first launch from the guide pages, through the two profile forms, to the home screen,
 * then checks that a second launch skips all of it. Form one must refuse an empty nickname, then a
 * missing gender, each with its own toast, before it moves on. The agreement and picture screens
 * are each visited and must return to form one, and the picture must have changed. Form two takes
 * the signature and the share prompt is put off. The stored profile and the empty home screen are
 * then checked: no users, six type tabs, and a first count of (0).
 */
package net.dx.groupshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.myself.ModifyPictureActivity;
import net.dx.cye.splash.AgreenmentActivity;
import net.dx.cye.splash.FillInfo1Activity;
import net.dx.cye.splash.FillInfo2Activity;
import net.dx.cye.splash.GuideActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class FirstRunTest {

    @Test
    public void firstRunGoesFromTheLauncherToTheHomeScreenAndTheSecondLaunchStraightThere() throws Exception {
        Start phone = new Start();
        phone.launch();
        assertTop(phone, GuideActivity.class);
        phone.input("swipe");
        phone.input("swipe");
        phone.input("tap ay_guide_btn_experience");
        assertTop(phone, FillInfo1Activity.class);

        phone.input("tap comm_top_btn_right");
        assertEquals("昵称不能为空！", ShadowToast.getTextOfLatestToast());
        phone.input("text ay_fill_info_et_nickname 小明");
        phone.input("tap comm_top_btn_right");
        // The toast text is looked up from the string resource rather than written here, so it
        // matches whatever the resource holds.
        assertEquals(phone.app.getString(R.string.gender_choose_hint), ShadowToast.getTextOfLatestToast());
        assertTop(phone, FillInfo1Activity.class);
        phone.input("tap ay_fill_info_btn_male");
        phone.input("tap dlg_custom_btn_left");// 性别选定后不能修改：知道了
        phone.input("tap ay_fill_info_tv_agreement");
        assertTop(phone, AgreenmentActivity.class);
        phone.input("back");

        // The picture is read before the draw, so the assertNotEquals below proves that the
        // confirmed draw changed it.
        int picture = CrashApplication.getInstance().getUserInfo().picture;
        phone.input("tap ay_fill_info_btn_modify_picture");
        assertTop(phone, ModifyPictureActivity.class);
        phone.input("tap ay_modify_picture_btn_right");// 试一试
        phone.input("tap ay_modify_picture_btn_right");// 停
        phone.input("tap ay_modify_picture_btn_right");// 确认修改
        assertTop(phone, FillInfo1Activity.class);
        assertNotEquals(picture, CrashApplication.getInstance().getUserInfo().picture);

        phone.input("tap comm_top_btn_right");
        assertTop(phone, FillInfo2Activity.class);
        phone.input("text ay_fill_info_et_signature 一起分享");
        phone.input("tap comm_top_btn_right");
        phone.input("tap dlg_custom_btn_left");// 添加共享：稍后再说
        assertTop(phone, MainActivity.class);
        // Only one screen remains, so the guide and both forms were finished rather than left on
        // the stack.
        assertEquals(1, phone.screens.size());

        UserInfoBean user = CrashApplication.getInstance().getUserInfo();
        assertEquals("小明", user.getNickname());
        // Tapping the male button stores gender as 1.
        assertEquals(1, user.gender);
        assertEquals("一起分享", user.signature);
        MainActivity main = (MainActivity) phone.top();
        assertEquals(0, main.users.size());
        assertTrue(main.listView.getFooterViewsCount() > 0);// 只有自己
        assertEquals(View.GONE, main.nearbyHint.getVisibility());
        LinearLayout types = (LinearLayout) main.topBarView;
        assertEquals(6, types.getChildCount());
        assertEquals("(0)", main.typeCounter.getTextView(main.shareTypes.get(0).getTextViewId()).getText().toString());

        // 第二次启动：直接进入主界面
        main.finish();
        phone.launch();
        assertTop(phone, MainActivity.class);
        assertEquals(1, phone.screens.size());
    }

    private static void assertTop(Start phone, Class<?> type) {
        assertEquals(type, phone.top().getClass());
    }
}
