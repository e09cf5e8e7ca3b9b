package net.talrolor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.dx.cye.bean.PkgBundleItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManager2Test {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadsReportsProgressAndResumesAfterStop() throws Exception {
        final byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        final int half = data.length / 2;
        final List<String> ranges = new CopyOnWriteArrayList<String>();
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.apk", ex -> {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            String[] r = range.substring("bytes=".length()).split("-");
            int from = Integer.parseInt(r[0]), to = Integer.parseInt(r[1]);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            ex.sendResponseHeaders(206, to - from + 1);
            OutputStream out = ex.getResponseBody();
            if (ranges.size() == 1) {
                // The first answer stops halfway until the test has stopped the task.
                out.write(data, 0, half);
                out.flush();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            } else {
                out.write(data, from, to - from + 1);
            }
            ex.close();
        });
        server.start();
        try {
            final List<Long> reported = new CopyOnWriteArrayList<Long>();
            DownloadManager2 dm = DownloadManager2.getInstance(RuntimeEnvironment.getApplication());
            dm.addListener(new DownloadListener() {
                public void onTaskAdded(DownloadTask t) {}
                public void onTaskStarted(DownloadTask t) {}
                public void onTaskPaused(DownloadTask t) {}
                public void onDownloadFinished(DownloadTask t, int result) {}
                public void onStatusChanged(DownloadTask t, int status) {}
                public void onProgressChanged(DownloadTask t, long done, long total) {
                    reported.add(done);
                }
                public void onSpeedChanged(DownloadTask t, float kbps) {}
                public void onTaskRemoved(DownloadTask t) {}
            });
            PkgBundleItem pkg = new PkgBundleItem();
            pkg.appId = "42";
            pkg.appName = "A";
            pkg.appPkg = "com.example.a";
            pkg.appVersionName = "1.0";
            pkg.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.apk";

            final DownloadTask task = dm.enqueueDownload(pkg, true);
            waitFor(() -> task.progress == half && !reported.isEmpty());
            task.stop();
            release.countDown();
            task.pause();
            waitFor(() -> task.status == 5);

            assertEquals("bytes=" + half + "-" + (data.length - 1), ranges.get(ranges.size() - 1));
            assertEquals((long) data.length, (long) reported.get(reported.size() - 1));
            assertArrayEquals(data, Files.readAllBytes(Paths.get(pkg.path)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void resumeFailsWhenTheServerIgnoresRange() throws Exception {
        final byte[] data = new byte[100000];
        new Random(2).nextBytes(data);
        final int half = data.length / 2;
        final AtomicInteger gets = new AtomicInteger();
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/b.apk", ex -> {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            // Every answer is the whole file with 200, whatever the Range; the first stops
            // halfway until the test has stopped the task.
            ex.sendResponseHeaders(200, data.length);
            OutputStream out = ex.getResponseBody();
            if (gets.incrementAndGet() == 1) {
                out.write(data, 0, half);
                out.flush();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            } else {
                out.write(data);
            }
            ex.close();
        });
        server.start();
        try {
            DownloadManager2 dm = DownloadManager2.getInstance(RuntimeEnvironment.getApplication());
            PkgBundleItem pkg = new PkgBundleItem();
            pkg.appId = "43";
            pkg.appName = "B";
            pkg.appPkg = "com.example.b";
            pkg.appVersionName = "1.0";
            pkg.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/b.apk";

            final DownloadTask task = dm.enqueueDownload(pkg, true);
            waitFor(() -> task.progress == half);
            task.stop();
            release.countDown();
            task.pause();
            waitFor(() -> task.status == 4 || task.status == 5);

            assertEquals(4, task.status);
            assertFalse(new File(pkg.path).exists());
        } finally {
            server.stop(0);
        }
    }
}
