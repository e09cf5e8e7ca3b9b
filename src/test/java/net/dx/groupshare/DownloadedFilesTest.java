/*
 * Writes one text file, notes.txt holding hello, straight into the inbox's document folder. It
 * then checks that the 我 page counts the file, lists it and opens it. A click on its row must send
 * a VIEW intent for that file, while the downloaded-files screen stays on top. A long press must
 * be consumed and must give the share chooser an intent whose stream is the same file.
 */
package net.dx.groupshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dx.cye.config.AppConfig;
import net.dx.cye.myself.DownloadedFileActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DownloadedFilesTest {

    @Test
    public void aFileInTheInboxIsCountedListedAndOpened() throws Exception {
        Start phone = new Start();
        phone.launch();
        phone.inputs(Start.FIRST_RUN);
        File doc = new File(AppConfig.INBOX_DOCUMENT_DIR, "notes.txt");
        // The parent folders are created first, because after a first run the inbox's document
        // folder may not exist yet.
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), "hello".getBytes("UTF-8"));

        phone.input("tap comm_top_iv_picture");// 我
        assertEquals("1", ((TextView) phone.top().findViewById(R.id.ay_myself_tv_downloaded_docs_count)).getText().toString());
        phone.input("tap ay_myself_ll_downloaded_docs");// 文档
        ListView list = (ListView) phone.top().findViewById(R.id.ay_downloaded_file_lv_data);
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The click is made on the list directly rather than through inputs, so run() is called
        // before the intent list is read.
        phone.run();

        Intent opened = phone.others.get(phone.others.size() - 1);// the system's viewer opens it
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.fromFile(doc), opened.getData());
        assertEquals(DownloadedFileActivity.class, phone.top().getClass());

        // a long press shares it: the press is consumed, and the chooser is given the file itself
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        phone.run();
        // The chooser wraps the real send intent in EXTRA_INTENT, so the stream is read from that
        // inner intent.
        Intent send = phone.others.get(phone.others.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(doc), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
