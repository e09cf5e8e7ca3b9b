/*
 * Clicks the About screen's check-update row three times, each time with
 * UmengUpdateAgent.RELEASE_PROPERTY set differently. With no property it expects a timeout toast.
 * A release with versionCode 1 gives an up-to-date toast. versionCode 2 opens a dialog titled with
 * its versionName and showing its notes. release() writes a properties text to a temp file and
 * returns its path, which is what the property holds.
 */
package net.dx.cye.myself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileOutputStream;

import net.dx.groupshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The About screen's update check against the latest release that the setting names. */
@RunWith(RobolectricTestRunner.class)
public class AboutUpdateTest {

    @Test
    public void checkShowsANewerReleaseOrSaysWhyNot() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        System.clearProperty(UmengUpdateAgent.RELEASE_PROPERTY);
        about.findViewById(R.id.ay_about_ll_check_update).performClick();
        // With no release named, the check answers with the network timeout toast.
        assertEquals("网络连接超时，请重试！", ShadowToast.getTextOfLatestToast());

        System.setProperty(UmengUpdateAgent.RELEASE_PROPERTY, release("versionCode=1\nversionName=1.0\n"));
        about.findViewById(R.id.ay_about_ll_check_update).performClick();
        // A release at versionCode 1 does not count as newer than the app under test.
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

        System.setProperty(UmengUpdateAgent.RELEASE_PROPERTY, release("versionCode=2\nversionName=1.1\nnotes=新功能\n"));
        about.findViewById(R.id.ay_about_ll_check_update).performClick();
        // The newest dialog is the one opened by this click.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
        assertEquals("新功能", shadowOf(dialog).getMessage().toString());
    }

    private static String release(String text) throws Exception {
        File file = File.createTempFile("release", ".properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The text is written as UTF-8 bytes, so the Chinese notes are stored in that
            // encoding.
            out.write(text.getBytes("UTF-8"));
        }
        return file.getPath();
    }
}
