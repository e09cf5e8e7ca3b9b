/*
 * Checks sharing files from the phone's own storage. From the share page the phone adds readme.txt
 * and game.apk. The local user's share info must then hold one document and one app, and the
 * page's total must read 大家共享了2个文件. On the music tab, with no songs shared, the search box is
 * hidden. After song.mp3 is added, that same view must become visible and the list must hold just
 * that song.
 */
package net.dx.groupshare;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.homepage.PersonalShareActivity;
import net.talrolor.utils.FileUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ShareFilesTest {

    @Test
    public void filesChosenFromThePhonesStorageAreSharedAndCountedOnTheSharePage() throws Exception {
        Start phone = new Start();
        phone.launch();
        phone.inputs(Start.FIRST_RUN);
        phone.inputs("tap create_home;tap 文档;tap comm_top_btn_right;tap comm_top_btn_right");// 我的共享, 添加
        phone.inputs("tap readme.txt;swipe;tap Download;tap game.apk;tap ay_file_bottom_btn_right");// 添加共享
        // Four backs lead back to the share page, which the assertion below confirms.
        phone.inputs("back;back;back;back");

        ShareInfoBean shared = ManageCenter.getInstance().getLocalUser().getShareInfoBean();
        assertEquals(1, shared.getShareFilesCount(FileUtil.FILE_TYPE.DOC));
        assertEquals(1, shared.getShareFilesCount(FileUtil.FILE_TYPE.APP));
        assertEquals(PersonalShareActivity.class, phone.top().getClass());
        assertEquals("大家共享了2个文件", ((TextView) phone.top().findViewById(R.id.user_share_file_totalnum)).getText().toString());

        phone.inputs("tap 音乐;tap comm_top_btn_right");// 我的共享's music tab: none shared, no search box
        // The search view is fetched before the song is added, so the later check is on this same
        // view after the list reloads.
        View search = phone.top().findViewById(R.id.ft_myshared_file_music_et_search);
        assertEquals(View.GONE, search.getVisibility());
        phone.inputs("tap comm_top_btn_right;swipe;swipe;swipe;swipe;tap Music;tap song.mp3;tap ay_file_bottom_btn_right;back;back");
        assertEquals(View.VISIBLE, search.getVisibility());// the reload found a song to search
        ListView songs = (ListView) phone.top().findViewById(R.id.ft_myshared_file_music_lv_data);
        // After the reload, exactly one song is listed: the one just added.
        assertEquals(1, songs.getCount());
        assertEquals("song.mp3", ((FileInfoBean) songs.getItemAtPosition(0)).getName());
    }
}
