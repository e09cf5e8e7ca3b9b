/*
 * Starts the file server the way the app does. InitDaemon.start asks for a service; the test
 * checks that it is SocketService, creates it from that intent, and waits until the main port
 * accepts connections. Each test writes raw HTTP/1.0 requests to that port over a plain socket and
 * reads until the server closes. The response is split into status line, header block and body at
 * the first blank line. The shared file is 50000 random bytes under a name with a space, so paths
 * are sent with %20. stopServer destroys the service, stops the controller and releases
 * ShareDataSource after each test.
 */
package net.dorrovo.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import net.dx.cye.bean.ShareData;
import net.dx.cye.bean.ShareData.EStatusSd;
import net.dorrovo.net.HttpSocket.EUploadStatus;

/**
 * The file server as the app starts it (InitDaemon, then the service it asks for), on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServiceController<SocketService> service;
    private byte[] content;
    private String path;

    @Before
    public void startServer() throws Exception {
        content = new byte[50000];
        new Random(7).nextBytes(content);
        // The space in the name checks that %20 in a request is decoded back to the real path.
        File file = tmp.newFile("shared file.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        path = file.getAbsolutePath();

        Application app = RuntimeEnvironment.getApplication();
        new InitDaemon(app).start();
        // The intent InitDaemon asked for. If no service was requested this is null and the next
        // line fails.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SocketService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(SocketService.class, started).create();
        awaitPort(NetUtil.getMainPort());
    }

    @After
    public void stopServer() {
        service.destroy();
        SocketServiceController.getInstance(RuntimeEnvironment.getApplication()).stop();
        ShareDataSource.getInstance(null).release();
    }

    @Test
    public void servesFileByHeaderSuffixRangeAndHead() throws Exception {
        // Files can be named in two ways. Here the %20-encoded path is passed through xorEncode
        // and sent in the File_Addr header.
        String xorPath = XorCodec.xorEncode(path.replace(" ", "%20"));
        Response plain = request("GET / HTTP/1.0\r\nFile_Addr: " + xorPath + "\r\nUser-Agent: t (x)\r\n");
        assertEquals("HTTP/1.0 200 OK", plain.status);
        assertArrayEquals(content, plain.body);

        // The second way: the plain path in the request line followed by HttpSocket.ENCRYPTED_KEY,
        // with no File_Addr header.
        Response suffix = request("GET " + path.replace(" ", "%20") + HttpSocket.ENCRYPTED_KEY
                + " HTTP/1.0\r\nUser-Agent: t\r\n");
        assertEquals("HTTP/1.0 200 OK", suffix.status);
        assertArrayEquals(content, suffix.body);

        Response head = request("HEAD / HTTP/1.0\r\nFile_Addr: " + xorPath + "\r\nUser-Agent: t\r\n");
        assertEquals("HTTP/1.0 200 OK", head.status);
        // HEAD reports the full length, 50000, but sends no body.
        assertTrue(head.headers.contains("Content-Length: " + content.length));
        assertEquals(0, head.body.length);

        // A path that does not exist must produce 404 and not an empty 200.
        Response missing = request("GET / HTTP/1.0\r\nFile_Addr: " + XorCodec.xorEncode(path + ".none")
                + "\r\nUser-Agent: t\r\n");
        assertEquals("HTTP/1.0 404 Not Found", missing.status);
    }

    @Test
    public void namedClientIsReportedToShareDataSource() throws Exception {
        final List<String> events = new ArrayList<String>();
        // Records callbacks in arrival order, so the test can check their sequence below.
        ShareDataSource.getInstance(RuntimeEnvironment.getApplication()).addListener(new ShareDataSource.Listener() {
            public void onProgress(ShareData sd, long progress, long length) {
                events.add("progress " + progress + "/" + length);
            }
            public void onPercent(ShareData sd, float Bps) {
            }
            public void onStatusChanged(ShareData sd, EUploadStatus status) {
                events.add(status.name());
            }
            public void onAdded(ShareData sd) {
                events.add("added " + sd.id + " " + sd.name + " " + sd.remoteId);
            }
            public void onRemoved(ShareData sd) {
            }
            public void onShareListChanged(List<? extends ShareData> list) {
            }
        });

        // The Client_Id, Task_Id and Task_Name headers make the server report the transfer to
        // ShareDataSource. RANGE 100-199 is inclusive, so 100 bytes are sent.
        Response ranged = request("GET / HTTP/1.0\r\nFile_Addr: " + XorCodec.xorEncode(path.replace(" ", "%20"))
                + "\r\nClient_Id: peer-1\r\nTask_Id: task-1\r\nTask_Name: a%20b.bin\r\nRANGE: bytes=100-199\r\n");
        assertEquals("HTTP/1.0 206 Partial Content", ranged.status);
        // The server spells this header "Content-range", and contains() is case-sensitive.
        assertTrue(ranged.headers.contains("Content-range: bytes 100-199/" + content.length));
        // A \r\n is appended because the last header has none, and the match then needs the whole
        // line. "Content-Length: 1000" would otherwise also match.
        assertTrue((ranged.headers + "\r\n").contains("Content-Length: 100\r\n"));
        assertArrayEquals(Arrays.copyOfRange(content, 100, 200), ranged.body);

        // The connection's thread reports the end after it has closed the socket.
        for (int i = 0; i < 250 && !events.contains("STAT_FINISHED"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Task_Name "a%20b.bin" is reported decoded, as "a b.bin".
        assertEquals("added task-1 a b.bin peer-1", events.get(0));
        assertEquals("STAT_UPLOADING", events.get(1));
        // Progress counts the 100 bytes of the range, not the 50000 of the file.
        assertEquals("progress 100/100", events.get(2));
        assertEquals("STAT_FINISHED", events.get(events.size() - 1));
        ShareData record = ShareDataSource.getInstance(null).getShareDataList().get(0);
        assertEquals(EStatusSd.STAT_UPLOADED, record.status);
        assertEquals(path, record.filePath);
    }

    @Test
    public void rangeOpenEndedOrPastTheEndRunsToTheLastByte() throws Exception {
        // Shared header tail. Its leading \r\n ends the RANGE line that precedes it.
        String addr = "\r\nFile_Addr: " + XorCodec.xorEncode(path.replace(" ", "%20")) + "\r\nUser-Agent: t\r\n";
        // An open end runs to the last byte: 49990- becomes 49990-49999, which is 10 bytes.
        Response open = request("GET / HTTP/1.0\r\nRANGE: bytes=49990-" + addr);
        assertTrue(open.headers.contains("Content-range: bytes 49990-49999/50000"));
        assertArrayEquals(Arrays.copyOfRange(content, 49990, 50000), open.body);

        // An end past the file is cut to the last byte: 49995-90000 becomes 49995-49999, which is
        // 5 bytes.
        Response past = request("GET / HTTP/1.0\r\nRANGE: bytes=49995-90000" + addr);
        assertTrue(past.headers.contains("Content-range: bytes 49995-49999/50000"));
        assertArrayEquals(Arrays.copyOfRange(content, 49995, 50000), past.body);
    }

    static void awaitPort(int port) throws Exception {
        // Up to 100 tries at 50 ms, about 5 s, and a connection refused just means the server is
        // not listening yet.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("server did not start on " + port);
    }

    static class Response {
        String status;
        String headers;
        byte[] body;
    }

    static Response request(String head) throws Exception {
        Socket socket = new Socket("127.0.0.1", NetUtil.getMainPort());
        // Each head string ends with \r\n, so this extra pair makes the blank line that ends the
        // request.
        socket.getOutputStream().write((head + "\r\n").getBytes("UTF-8"));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads until the server closes the connection, which ends an HTTP/1.0 response.
        while ((n = in.read(buf)) != -1) {
            all.write(buf, 0, n);
        }
        socket.close();
        byte[] bytes = all.toByteArray();
        // ISO-8859-1 maps each byte to one char, so char indexes equal byte indexes and end + 4
        // can cut the byte array.
        String text = new String(bytes, "ISO-8859-1");
        int end = text.indexOf("\r\n\r\n");
        // Fails with the whole response as the message when no blank line was found.
        assertNotNull(text, end >= 0 ? text : null);
        Response r = new Response();
        r.status = text.substring(0, text.indexOf("\r\n"));
        r.headers = text.substring(0, end);
        r.body = Arrays.copyOfRange(bytes, end + 4, bytes.length);
        return r;
    }
}
