package net.talrolor.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import net.talrolor.utils.FileUtil.FILE_TYPE;
import net.talrolor.utils.FileUtil.FILE_TYPE_MIME;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The kind comes from the name's last extension, in any case; no known one is OTHER. */
	@Test
	public void typeByExtension() {
		assertEquals(FILE_TYPE.APP, FileUtil.getFileType(new File("/sd/Game.APK"), context));
		assertEquals(FILE_TYPE.MUSIC, FileUtil.getFileType(new File("/sd/song.mp3"), context));
		assertEquals(FILE_TYPE.PHOTO, FileUtil.getFileType(new File("/sd/a.b/pic.jpg"), context));
		assertEquals(FILE_TYPE.DOC, FileUtil.getFileType(new File("/sd/report.docx"), context));
		assertEquals(FILE_TYPE.OTHER, FileUtil.getFileType(new File("/sd/v1.0/readme"), context));
		assertEquals(FILE_TYPE.OTHER, FileUtil.getFileType(new File("/sd/pack.zip"), context));
		assertEquals(FILE_TYPE.FOLDER, FileUtil.getFileType(context.getCacheDir(), context));
	}

	@Test
	public void mimeByExtension() {
		assertEquals(FILE_TYPE_MIME.PDF, FileUtil.getMimeType(new File("/sd/a.pdf"), context));
		assertEquals(FILE_TYPE_MIME.EXCEL, FileUtil.getMimeType(new File("/sd/a.xlsx"), context));
		assertEquals(FILE_TYPE_MIME.ZIP, FileUtil.getMimeType(new File("/sd/a.zip"), context));
		assertEquals(FILE_TYPE_MIME.VIDEO, FileUtil.getMimeType(new File("/sd/a.MP4"), context));
		assertEquals(FILE_TYPE_MIME.OTHER, FileUtil.getMimeType(new File("/sd/a.xyz"), context));
	}
}
