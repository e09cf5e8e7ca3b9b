/*
 * Opens ImagesShowActivity on two generated single-colour PNGs and checks the page counter before
 * and after a swipe. It also checks that the page swiped to shows the second picture. picture()
 * writes each file into the app's cache directory, and pageShows() samples the centre pixel of
 * every pager child. Native graphics mode gives bitmaps real pixels to encode, decode and compare.
 * The main looper is idled so the page change and image loading can run.
 */
package net.dx.cye.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import net.dx.groupshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesShowActivityTest {

    /** The viewer as the photo screens open it: local pictures, then a swipe to the next one. */
    @Test
    public void showsThePictureOfEachPage() throws Exception {
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(picture("first.png", Color.RED));
        paths.add(picture("second.png", Color.GREEN));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagesShowActivity.class);
        intent.putStringArrayListExtra("pathList", paths);
        intent.putExtra("isGoneBtn", true);

        ImagesShowActivity activity = Robolectric.buildActivity(ImagesShowActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        TextView count = (TextView) activity.findViewById(R.id.images_show_curr_all);
        // The counter shows the current page, counted from one, over the page count: "1/2" on the
        // first page.
        assertEquals("1/2", count.getText().toString());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.images_show_viewpager);
        pager.setCurrentItem(1);
        // Advancing 600 ms of main-looper time lets the pager settle on page 1 before the counter
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("2/2", count.getText().toString());
        // The picture may load off the main thread, so the loop idles the looper and sleeps in
        // real time for up to 5 s until the green page appears. The assertion after the loop
        // reports a timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!pageShows(pager, Color.GREEN) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(pageShows(pager, Color.GREEN));
    }

    /** Whether a page of the pager shows a loaded picture of that colour. */
    private static boolean pageShows(ViewPager pager, int color) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The cast assumes every pager child is an ImageView.
            ImageView page = (ImageView) pager.getChildAt(i);
            if (page.getDrawable() instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) page.getDrawable()).getBitmap();
                // For a 40 by 30 picture the centre is (20, 15). An exact match holds because
                // eraseColor fills every pixel and PNG is lossless.
                if (b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == color)
                    return true;
            }
        }
        return false;
    }

    private static String picture(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The bitmap is 40 by 30 in ARGB_8888, so the colour is stored without loss before
        // compression.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }
}
