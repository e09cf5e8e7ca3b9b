package net.dorrovo.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import net.dx.cye.bean.ShareData;
import net.dx.cye.config.AppConfig;
import net.dorrovo.net.ZDMTask.EDownLoadStatus;
import net.talrolor.utils.FileUtil;

/**
 * A peer's file fetched from the file server on 127.0.0.1, cut off by the app's exit and resumed
 * by a new manager that reloads the stored record.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDownloadManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadIsPausedPersistedReloadedAndResumed() throws Exception {
        // 24 × 1024 × 1024 = 25165824 bytes. This is large enough that the pause comes before the
        // end, which the assertion after saveAndPause requires. The fixed seed makes the content
        // the same on every run.
        byte[] content = new byte[24 * 1024 * 1024];
        new Random(3).nextBytes(content);
        File shared = tmp.newFile("movie.bin");
        FileOutputStream out = new FileOutputStream(shared);
        out.write(content);
        out.close();

        Application app = RuntimeEnvironment.getApplication();
        ServiceController<SocketService> service = Robolectric.buildService(SocketService.class).create();
        try {
            // Waits until the service's main port accepts connections before any download starts.
            SocketServiceTest.awaitPort(NetUtil.getMainPort());

            ShareData item = new ShareData(null);
            item.name = "movie.bin";
            item.sortType = FileUtil.FILE_TYPE.OTHER;
            item.remoteId = "peer-1";
            item.downUrl = "http://127.0.0.1:" + NetUtil.getHttpPort() + shared.getAbsolutePath();

            ShareDownloadManager manager = ShareDownloadManager.getInstance(app);
            ZDMTask task = manager.checkAndStartDownload(item, false);
            long deadline = System.currentTimeMillis() + 20000;
            // Polls every 1 ms for up to 20 s until the first bytes land.
            while (task.downloadedBytes == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(1);
            }
            manager.saveAndPause();
            assertTrue(task.downloadedBytes > 0 && task.downloadedBytes < content.length);
            // The partial data is kept next to the target path, under the DOWNLOAD_SUFFIX name.
            assertTrue(new File(task.path + ZDMTask.DOWNLOAD_SUFFIX).exists());

            // the app starts again: a new manager reloads the record, StartWorkTask holds it
            // until its item comes back, and the item resumes it
            ShareDownloadManager reloaded = new ShareDownloadManager(app);
            // The record is looked up by the item's class identity and id, so the resume below
            // must reuse the same ShareData id.
            ZDMTask restored = reloaded.findTaskByObject(ShareData.classIdentity, item.id);
            assertNotNull(restored);
            assertEquals(content.length, restored.totalSize);
            assertNull(restored.context);
            InitDaemon daemon = new InitDaemon(app);
            daemon.zdmManager = reloaded;
            daemon.transferManager = ShareDataManager.getInstance(app);
            new StartWorkTask(daemon).run();
            assertEquals(EDownLoadStatus.STAT_STOPPED, restored.status);

            // The same object is returned, so the reloaded task is resumed and not replaced by a
            // new one.
            assertTrue(restored == reloaded.checkAndStartDownload(item, false));
            deadline = System.currentTimeMillis() + 30000;
            // Polls every 20 ms for up to 30 s until the task reports finished.
            while (restored.status != EDownLoadStatus.STAT_FINISHED && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(EDownLoadStatus.STAT_FINISHED, restored.status);
            assertTrue(restored.path.startsWith(AppConfig.INBOX_OTHER_DIR));
            // The finished path is also written back into the item.
            assertEquals(restored.path, item.filePath);
            assertArrayEquals(content, Files.readAllBytes(new File(restored.path).toPath()));

            // the sender saw the resumed request ask for the rest only
            ShareData upload = ShareDataSource.getInstance(app).getShareDataList().get(0);
            assertEquals(item.id, upload.id);
            assertTrue(upload.length < content.length);
        } finally {
            service.destroy();
            ShareDataSource.getInstance(app).release();
        }
    }
}
