package net.daltarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.ImageView;


import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    private Context context;
    private HttpServer server;
    /**
     * Requests the server has answered. The server's thread increments it and the test thread
     * reads it, so it is atomic.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // a phone with free memory: ImageFetcher skips local files below 10 MB
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 512 MB, far above the 10 MB mark, so local files are loaded.
        mi.availMem = 512L * 1024 * 1024;
        // Set on the shadow of the system ActivityManager, so any getMemoryInfo call made during
        // the test reports this value.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);

        // Encoded once and captured by the handler, so every response carries the same 120x80 blue
        // PNG.
        final byte[] png = encode(Color.BLUE, Bitmap.CompressFormat.PNG);
        // Port 0 lets the system pick a free port, which the test reads back with
        // getAddress().getPort(). A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/thumb.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                hits.incrementAndGet();
                ex.getResponseHeaders().set("Content-Type", "image/png");
                // A fixed non-zero length is sent before the body, so the client knows where the
                // body ends and the response is not chunked.
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                ex.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        ImageLoader.getInstance(context).shutdown();
    }

    @Test
    public void showsFileAndHttpPicturesThenFromCache() throws Exception {
        File photo = new File(context.getCacheDir(), "photo.jpg");
        OutputStream out = new FileOutputStream(photo);
        out.write(encode(Color.RED, Bitmap.CompressFormat.JPEG));
        out.close();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.png";
        ImageLoader loader = ImageLoader.getInstance(context);

        ImageView fromFile = new ImageView(context);
        loader.displayImageInto(photo.getPath(), fromFile, 40, 40, 0);
        assertColor(Color.RED, awaitBitmap(fromFile));
        ImageView fromHttp = new ImageView(context);
        loader.displayImageInto(url, fromHttp, 40, 40, 0);
        Bitmap shown = awaitBitmap(fromHttp);
        assertColor(Color.BLUE, shown);
        // The 120-pixel-wide source is shown 40 wide, so the loader scales it to the requested
        // width.
        assertEquals(40, shown.getWidth());
        // One request so far: the file load never touched the server.
        assertEquals(1, hits.get());

        // the second time the memory cache answers at once, without a worker or the server
        ImageView again = new ImageView(context);
        loader.displayImageInto(url, again, 40, 40, 0);
        // There is no awaitBitmap here. The drawable must already be set when displayImageInto
        // returns, which shows the memory cache answered synchronously.
        assertColor(Color.BLUE, ((BitmapDrawable) again.getDrawable()).getBitmap());
        ImageView fileAgain = new ImageView(context);
        loader.displayImageInto(photo.getPath(), fileAgain, 40, 40, 0);
        assertColor(Color.RED, ((BitmapDrawable) fileAgain.getDrawable()).getBitmap());

        // with the memory cache emptied the disk copy answers, still without the server
        loader.closeCache();
        ImageView fromDisk = new ImageView(context);
        loader.displayImageInto(url, fromDisk, 40, 40, 0);
        assertColor(Color.BLUE, awaitBitmap(fromDisk));
        // The count is still 1, so the bitmap came from the disk copy and not from a second
        // download.
        assertEquals(1, hits.get());
    }

    @Test
    public void turnsAPhotoByItsExifTagOnce() throws Exception {
        File photo = new File(context.getCacheDir(), "turned.jpg");
        OutputStream out = new FileOutputStream(photo);
        out.write(encode(Color.RED, Bitmap.CompressFormat.JPEG));
        out.close();
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Writes the rotate-90 orientation tag into the JPEG header. The pixels themselves stay
        // 120x80.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        ImageView view = new ImageView(context);
        // With 0 for both width and height the picture keeps its full size. The only change the
        // loader makes is the turn, so the result is 80x120.
        ImageLoader.getInstance(context).displayImageInto(photo.getPath(), view, 0, 0, 0);
        Bitmap shown = awaitBitmap(view);
        // 120x80 taken with the phone turned: shown upright, taller than wide
        assertEquals(80, shown.getWidth());
        assertEquals(120, shown.getHeight());
    }

    private static byte[] encode(int color, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // JPEG at quality 90 is lossy, which is why assertColor allows a tolerance. PNG ignores
        // the quality value.
        bitmap.compress(format, 90, bytes);
        return bytes.toByteArray();
    }

    private static Bitmap awaitBitmap(ImageView view) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds, before the test fails.
        for (int i = 0; i < 200; i++) {
            // Runs everything posted to the main looper, so a result handed back to the UI thread
            // reaches the view before the drawable is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Drawable d = view.getDrawable();
            if (d instanceof BitmapDrawable) {
                return ((BitmapDrawable) d).getBitmap();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no picture shown");
    }

    private static void assertColor(int expected, Bitmap bitmap) {
        assertNotNull(bitmap);
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each channel may differ by 8 to absorb JPEG error. For example, red 255 decoded as 249
        // still passes.
        assertEquals(Color.red(expected), Color.red(pixel), 8);
        assertEquals(Color.green(expected), Color.green(pixel), 8);
        assertEquals(Color.blue(expected), Color.blue(pixel), 8);
    }
}
