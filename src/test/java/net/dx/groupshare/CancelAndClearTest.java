/*
 * Drives one phone through a download that is cancelled part way, then through clearing the
 * transfer list. 小红's phone shares a small text file and a film. The text is fetched first so that
 * one finished row exists, and then the film is started and cancelled. A CANCEL_DOWN handler on
 * the app's comm manager collects what the sending side hears, because here the sender is the same
 * app. The film must then be gone from disk and from the list while the readme row stays, and
 * clearing must empty the list and hide its button.
 */
package net.dx.groupshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dx.chat.comm.CommHelper;
import net.dx.chat.comm.DataBodyBean;
import net.dx.chat.comm.Loopback;
import net.dx.cye.config.AppConfig;
import net.dx.cye.helper.ManageCenter;

/** A larger download cancelled part way from 传输管理: the other phone is told; 清除 then removes the finished rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CancelAndClearTest {

    @Test
    public void aDownloadCancelledPartWayTellsTheSenderAndClearRemovesFinishedRows() throws Exception {
        Start phone = new Start();
        phone.launch();
        phone.inputs(Start.FIRST_RUN);
        Loopback.peer("CY_02000000000B", "小红");
        File storage = Environment.getExternalStorageDirectory();
        Loopback.peerShares("CY_02000000000B", new File(storage, "Download/readme.txt"), new File(storage, "Movies/film.mp4"));
        // The list is synchronized because onData may run on the comm layer's thread while the
        // test thread reads its size.
        final List<DataBodyBean> cancels = Collections.synchronizedList(new ArrayList<DataBodyBean>());
        ManageCenter.getInstance().commManager.addDataHandler(Collections.singletonMap(DataBodyBean.DataType.CANCEL_DOWN,
                new CommHelper.DataHandler() {// what the sender's phone (here: itself) hears
                    public void onData(String ip, DataBodyBean body) {
                        cancels.add(body);
                    }

                    public void onDataChanged(DataBodyBean body, boolean isSendSuccess) {
                    }
                }));
        phone.inputs("wait 2;tap 文档;tap readme.txt;tap ay_file_bottom_btn_right;back;back");// a finished download
        phone.inputs("tap 视频;tap item_file_cb_select;tap ay_file_bottom_btn_right");// the film, 1 GB
        phone.inputs("tap 取消;wait 2");
        // Exactly one cancel is expected: the one for the film, and none for the readme, which had
        // already finished.
        assertEquals(1, cancels.size());
        assertFalse(new File(AppConfig.INBOX_VIDEO_DIR, "film.mp4").exists());
        View transfers = phone.top().getWindow().getDecorView();
        assertNull(Start.shown(transfers, "film.mp4"));
        assertNotNull(Start.shown(transfers, "readme.txt"));

        // Clearing asks for confirmation, so no row is removed until 确定 is tapped.
        phone.inputs("tap comm_top_btn_right;tap 确定");// 清除
        // A count of zero shows that the finished readme row was removed as well, not only the
        // cancelled film.
        assertEquals(0, ((ListView) phone.top().findViewById(R.id.ay_tm_detail_listview)).getCount());
        assertEquals(View.GONE, phone.top().findViewById(R.id.comm_top_btn_right).getVisibility());
    }
}
