/*
 * Runs the app as a phone through Start against AppServerProcess, taps through to the app list and
 * downloads its first app. It checks that the downloaded APK equals the server's file and that the
 * package is installed at versionCode 3. The row must then be in its open state at full progress,
 * and InstallCache must record status 0 with the installed APK's MD5. Opening the app launches the
 * package, and going back makes the categories report the install to the server's records.tsv. The
 * server is stopped in finally.
 */
package net.dx.groupshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dx.cye.bean.InstallInfoBean;
import net.dx.cye.bean.PkgBundleItem;
import net.dx.cye.cache.InstallCache;
import net.dx.cye.config.AppConfig;
import net.talrolor.utils.Md5Utils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppInstallTest {

    @Test
    public void anAppFromTheListIsDownloadedInstalledOpenedAndItsInstallRecorded() throws Exception {
        AppServerProcess server = new AppServerProcess();
        try {
            Start phone = new Start();
            phone.launch();
            phone.inputs(Start.FIRST_RUN);
            phone.inputs("tap comm_top_iv_picture;tap ay_myself_tv_apps;tap 本周热榜;tap item_al_download_btn");// 记事本: 下载
            ListView list = (ListView) phone.top().findViewById(R.id.ay_al_list);
            // Position 1 holds the first app, because the list has padding rows as well as apps.
            PkgBundleItem notes = (PkgBundleItem) list.getItemAtPosition(1);
            assertArrayEquals(Files.readAllBytes(new File(server.work, "packages/com.example.notes_1.2.apk").toPath()),
                    Files.readAllBytes(new File(AppConfig.NET_DOWNLOAD_DIR, "com.example.notes_1.2.apk").toPath()));
            assertEquals(3, phone.app.getPackageManager().getPackageInfo("com.example.notes", 0).versionCode);
            assertEquals(2, notes.status);// 打开
            // The row tagged "101" is the notes app's row.
            assertEquals(100, ((ProgressBar) list.findViewWithTag("101").findViewById(R.id.item_al_download_btn)).getProgress());
            InstallInfoBean install = InstallCache.getInstance(phone.app).get("com.example.notes");
            assertEquals(0, install.status);
            // The MD5 is compared in upper-case hex.
            assertEquals(Md5Utils.computeFileMd5(phone.app.getPackageManager().getApplicationInfo("com.example.notes", 0)
                    .sourceDir).toUpperCase(), install.md5);

            phone.input("tap item_al_download_btn");// 打开: the app runs
            // The last intent in phone.others must target the notes package.
            assertEquals("com.example.notes", phone.others.get(phone.others.size() - 1).getComponent().getPackageName());
            phone.input("back");// the categories again, which report the installs that ran
            String records = new String(Files.readAllBytes(new File(server.work, "records.tsv").toPath()), "UTF-8");
            // The record is tab-separated: channel, package, versionCode 3, item id 101, name, 1,
            // and the install's lastUpdateTime. The whole file is the failure message.
            assertTrue(records, records.contains("\tCHUANYA\tcom.example.notes\t3\t101\t记事本\t1\t" + install.lastUpdateTime));
        } finally {
            server.stop();
        }
    }
}
