/*
 * Turns image and media files into Bitmaps in three ways: decoding an image at a sample size
 * worked out from its byte length, taking a media file's embedded picture or else a frame, and
 * calling the platform image thumbnail builder through reflection. Each method returns null
 * instead of throwing when the file is absent or decoding fails, so callers must check the result.
 */
package net.daltarix.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
@SuppressLint("NewApi")
public class BitmapUtil {
	
	static final String TAG= BitmapUtil.class.getSimpleName();
	
	public static Bitmap decodeImageFile(String file) {
		File imgFile= new File(file);
		Bitmap bitmap = null;
		if (!FormatUtil.isEmpty(file) && imgFile.exists()) {
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				
				opt.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeFile(file, opt);
				// The second decode reads the pixels, scaled by a factor taken from the file's
				// size rather than from the bounds just read.
				opt.inJustDecodeBounds = false;
				int sampleSize = computeSampleSize(imgFile);
				opt.inSampleSize = sampleSize;
				bitmap = BitmapFactory.decodeFile(file, opt);
			} catch (OutOfMemoryError e) {
			}
		}
		return bitmap;
	}
	
	public static int computeSampleSize(File imgFile) {
		final long IMAGE_BOUNDS= 500;
		final long length = imgFile.length();
		// Sample size is the byte length divided by 500 KB, rounded down. A 2,048,000-byte file
		// gives 2048000/500/1024 = 4, so each side is decoded at a quarter. Files under 512,000
		// bytes give 0, which is raised to 1 (full size).
		int sampleSize= (int) (((length / IMAGE_BOUNDS) / 1024));
		return sampleSize==0 ? 1 : sampleSize;
	}
	
	@SuppressLint("NewApi")
	public static Bitmap decodeMediaThumbnail(String filePath) {
		Bitmap bitmap = null;
		if (!FormatUtil.isEmpty(filePath) && new File(filePath).exists()) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(filePath);
				byte[] bx = retriever.getEmbeddedPicture();
				try {
					if (bx != null) {
						bitmap = BitmapFactory.decodeByteArray(bx, 0, bx.length);
					}
				} catch (OutOfMemoryError e) {
				}
				if (bitmap == null) {
					// Without a usable embedded picture, a frame is taken at 5,000,000
					// microseconds, five seconds into the media.
					bitmap = retriever.getFrameAtTime(5 * 1000 * 1000);
				}
			} catch (IllegalArgumentException e) {
			} catch (RuntimeException e) {
			} catch (Throwable e) {
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
				}
			}
		}
		return bitmap;
	}
	
	public static Bitmap createThumbnail(String filePath, int kind) {
		Bitmap bitmap=null;
		try {
	        Method method = ThumbnailUtils.class.getMethod("createImageThumbnail", String.class, int.class);
	        // The looked-up method is static, so the receiver is null. Any reflection failure is
	        // printed and leaves the result null.
	        bitmap= (Bitmap) method.invoke(null, filePath, kind);
	    } catch (IllegalAccessException e) {
	        e.printStackTrace();
	    } catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    } catch (InvocationTargetException e) {
	        e.printStackTrace();
	    } catch (NoSuchMethodException e) {
	        e.printStackTrace();
	    }
	    return bitmap;
	}
}
