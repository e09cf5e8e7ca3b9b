/*
 * Runs the app server in its own process and checks the recommended apps in two places: the home
 * screen's footer grid, and the bottom grid of the transfer screen before any transfer. Each place
 * must list four apps, and tapping one must download its package. assertDownloaded compares the
 * package in the server's packages folder with the copy in the app's download folder, byte for
 * byte. The server is stopped in finally, so a failed assertion does not leave it running.
 */
package net.dx.groupshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dx.cye.bean.PkgBundleItem;
import net.dx.cye.config.AppConfig;
import net.dx.cye.transmission.view.ActivityFileReceiver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RecommendedGridsTest {

    @Test
    public void theHomeFooterAndTheTransferScreenShowRecommendedAppsAndATapDownloadsOne() throws Exception {
        AppServerProcess server = new AppServerProcess();
        try {
            Start phone = new Start();
            phone.launch();
            phone.inputs(Start.FIRST_RUN);
            MainActivity main = (MainActivity) phone.top();
            assertEquals(View.VISIBLE, main.footView.findViewById(R.id.footview_gridview_ll).getVisibility());
            assertEquals(4, main.pkgAdapter.getCount());
            // The first item is expected to be 记事本, so this check relies on the order of the list
            // the server returns.
            assertEquals("记事本", ((PkgBundleItem) main.pkgAdapter.getItem(0)).appName);
            phone.input("tap 贪吃蛇");
            assertDownloaded(server, "com.example.snake_1.1.apk");

            phone.input("tap file_manager");// 传输管理, with no transfers yet
            ActivityFileReceiver transfers = (ActivityFileReceiver) phone.top();
            // The bottom grid shows here because there are no transfers yet.
            assertEquals(View.VISIBLE, transfers.findViewById(R.id.ay_tm_bottom_ll).getVisibility());
            GridView grid = (GridView) transfers.findViewById(R.id.ay_tm_bottom_ll_recommendation_gv_content);
            assertEquals(4, grid.getCount());
            phone.input("tap 相册");
            assertDownloaded(server, "com.example.gallery_1.4.apk");
        } finally {
            server.stop();
        }
    }

    /**
     * The same file name is used on both sides: under packages in the server's work folder, and
     * under the app's download folder.
     */
    static void assertDownloaded(AppServerProcess server, String name) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(server.work, "packages/" + name).toPath()),
                Files.readAllBytes(new File(AppConfig.NET_DOWNLOAD_DIR, name).toPath()));
    }
}
