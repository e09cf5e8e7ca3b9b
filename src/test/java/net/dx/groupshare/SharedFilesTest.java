/*
 * Follows files that 小红's phone shares: a text file, a photo and a song from shared storage. The
 * home screen must count one of each type, and her file screen must show her name. Downloading the
 * text and the photo must give identical copies in the inbox folders and two finished transfer
 * rows. Each upload must be marked STAT_UPLOADED on the sending side, which here is the same app.
 * The photo then opens in the image viewer by its inbox path. Last, the default locale turns
 * Arabic and the song is previewed. The player must start on an address at the local HTTP port,
 * and a player error must show the 音乐试听失败！ toast.
 */
package net.dx.groupshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import net.dorrovo.net.NetUtil;
import net.dorrovo.net.ShareDataSource;
import net.dx.chat.comm.Loopback;
import net.dx.cye.bean.ShareData;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.ImagesShowActivity;
import net.dx.views.ViewFinder;

/** Files that another phone shares: counted, listed with its name, downloaded whole, the photo opened, the song previewed (on a phone in Arabic too). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SharedFilesTest {

    @Test
    public void filesSharedByAnotherPhoneAreDownloadedWholeOpenedAndPreviewed() throws Exception {
        Start phone = new Start();
        phone.launch();
        phone.inputs(Start.FIRST_RUN);
        Loopback.peer("CY_02000000000B", "小红");
        File storage = Environment.getExternalStorageDirectory();
        File doc = new File(storage, "Download/readme.txt");
        File photo = new File(storage, "DCIM/Camera/IMG_0001.jpg");
        Loopback.peerShares("CY_02000000000B", doc, photo, new File(storage, "Music/song.mp3"));
        phone.input("wait 2");
        View home = phone.top().getWindow().getDecorView();
        for (String type : new String[] {"文档", "图片", "音乐"}) {
            // The count is not a view of its own: each label is found by its text, and the
            // ItemHolder is the tag on that label's parent.
            ViewFinder.ItemHolder counter = (ViewFinder.ItemHolder) ((View) Start.shown(home, type).getParent()).getTag();
            // The type is passed as the assertion message, so a failure names the tab whose count
            // was wrong.
            assertEquals(type, "(1)", counter.countText.getText().toString());
        }

        phone.input("tap 文档");// 小红's files
        assertNotNull(Start.shown(phone.top().getWindow().getDecorView(), "小红"));
        phone.inputs("tap readme.txt;tap 图片;tap item_file_cb_select2;tap ay_file_bottom_btn_right;wait 3");// 下载
        assertArrayEquals(Files.readAllBytes(doc.toPath()),
                Files.readAllBytes(new File(AppConfig.INBOX_DOCUMENT_DIR, "readme.txt").toPath()));
        File received = new File(AppConfig.INBOX_PHOTO_DIR, "IMG_0001.jpg");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(received.toPath()));
        ListView transfers = (ListView) phone.top().findViewById(R.id.ay_tm_detail_listview);// 传输管理
        // getChildCount counts the rows laid out, so exactly two rows mean no extra or duplicate
        // transfer entry.
        assertEquals(2, transfers.getChildCount());
        for (int i = 0; i < 2; i++) {// finished: the file's size and time instead of a progress
            assertEquals(View.VISIBLE, transfers.getChildAt(i).findViewById(R.id.ay_tm_detail_layout_fileinfo).getVisibility());
        }
        // Uploads are keyed by name, so the checks do not depend on the order of the list.
        Map<String, ShareData.EStatusSd> uploads = new HashMap<String, ShareData.EStatusSd>();// the sender's (here: itself)
        for (ShareData upload : ShareDataSource.getInstance(phone.app).getShareDataList()) {
            uploads.put(upload.name, upload.status);
        }
        assertEquals(ShareData.EStatusSd.STAT_UPLOADED, uploads.get("readme.txt"));
        assertEquals(ShareData.EStatusSd.STAT_UPLOADED, uploads.get("IMG_0001.jpg"));

        phone.input("tap IMG_0001.jpg");
        assertEquals(ImagesShowActivity.class, phone.top().getClass());
        assertEquals(received.getPath(), phone.top().getIntent().getStringArrayListExtra("pathList").get(0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The listener is set before the preview, so the player created by the tap is captured,
        // and players.get(0) is the first one made after this point.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The locale is changed before the tap, so the preview address is built under it. The
        // address is run through Start.address, and it must still start with the ASCII form of the
        // port.
        Locale.setDefault(new Locale("ar", "EG"));// a phone in Arabic, whose digits are not ASCII
        phone.inputs("back;back;back;tap 音乐;tap song.mp3");// 试听 from 小红's phone
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(Start.address(players.get(0).getDataSource()).startsWith("http://127.0.0.1:" + NetUtil.getHttpPort() + "/"));
        // The error listener is fired on the started player, as if the song failed during
        // playback.
        players.get(0).invokeErrorListener(1, 0);// the song fails while it plays
        // run() lets the app's error handling post its toast before the toast is read.
        phone.run();
        assertEquals("音乐试听失败！", ShadowToast.getTextOfLatestToast());
    }
}
