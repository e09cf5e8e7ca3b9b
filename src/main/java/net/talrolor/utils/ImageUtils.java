/*
 * Decodes image bytes or a file into a bitmap fitted to a target box. A bounds-only decode gives
 * the size, a power-of-two sample size cuts memory, and one Matrix applied through createBitmap
 * both rotates and scales. The file variant takes its turn from readExifRotation, which also
 * decides whether the box is compared with swapped sides, while the stream variant always turns 90
 * degrees. scanMediaFile asks the media scanner to index a file.
 */
package net.talrolor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageUtils {
	
	private static final String TAG = ImageUtils.class.getSimpleName();
	
	public static Bitmap decodeScaledFromStream(ByteArrayOutputStream stream, int width, int height)
	{
		// Get dimensions (width, height) of image.
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.toByteArray().length, options);
		
		Log.e(TAG, "width=" + options.outWidth + "; height=" + options.outHeight);
		
		int dstWidth = options.outWidth;
		int dstHeight = options.outHeight;
		
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;

		if (dstWidth > width || dstHeight > height)
		{
			int sampleSize = 1;

			// Halves both sides while both still exceed the box; 4000x3000 into 1000x1000 becomes
			// 2000x1500, then 1000x750, with sample size 4.
			while (dstWidth > width && dstHeight > height)
			{
				dstWidth /= 2;
				dstHeight /= 2;
				sampleSize *= 2;
			}

			float widthRatio = (float) dstWidth / (float) width;
			float heightRatio = (float) dstHeight / (float) height;

			// Pins the side with the larger overshoot to the target and scales the other to keep
			// the aspect; for 1000x750 the width ratio 1.0 beats 0.75.
			if (widthRatio > heightRatio)
			{
				dstHeight = (int) ((float) dstHeight / (float) dstWidth * width);
				dstWidth = width;
			}
			else
			{
				dstWidth = (int) ((float) dstWidth / (float) dstHeight * height);
				dstHeight = height;
			}

			options.inSampleSize = sampleSize;
		}

		Bitmap srcBitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.toByteArray().length, options);

		if (srcBitmap == null)
		{
			return null;
		}
		
		Matrix matrix = new Matrix();
		// The scale is applied after the centre rotation, so createBitmap returns a bitmap sized
		// to the rotated, scaled bounds.
		matrix.setRotate(90, srcBitmap.getWidth() / 2, srcBitmap.getHeight() / 2);
		matrix.postScale((float) dstWidth / (float) srcBitmap.getWidth(), (float) dstHeight / (float) srcBitmap.getHeight());
		
		Bitmap resizedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
				
		return (resizedBitmap == null) ? null : resizedBitmap;
	}
	
	public static Bitmap decodeScaledFromFile(String srcPath, int width, int height)
	{
		int rot = readExifRotation(srcPath);

		// Get dimensions (width, height) of image.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		
		int dstWidth = options.outWidth;
		int dstHeight = options.outHeight;
		
		// Quarter turns swap the sides so the fit uses the displayed orientation; a stored
		// 4000x3000 photo at 90 degrees fits a 1000x1000 box as 750x1000, with sample size 4.
		if (rot == 90 || rot == 270)
		{
			int tmp = dstWidth;
			dstWidth = dstHeight;
			dstHeight = tmp;
		}
	
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;

		if (dstWidth > width || dstHeight > height)
		{
			int sampleSize = 1;

			while (dstWidth > width && dstHeight > height)
			{
				dstWidth /= 2;
				dstHeight /= 2;
				sampleSize *= 2;
			}

			float widthRatio = (float) dstWidth / (float) width;
			float heightRatio = (float) dstHeight / (float) height;

			if (widthRatio > heightRatio)
			{
				dstHeight = (int) ((float) dstHeight / (float) dstWidth * width);
				dstWidth = width;
			}
			else
			{
				dstWidth = (int) ((float) dstWidth / (float) dstHeight * height);
				dstHeight = height;
			}

			options.inSampleSize = sampleSize;
		}
		
		Matrix matrix = new Matrix();
		Bitmap srcBitmap = BitmapFactory.decodeFile(srcPath, options);
		
		if (srcBitmap == null)
		{
			return null;
		}
		
		matrix.setRotate(rot, srcBitmap.getWidth() / 2, srcBitmap.getHeight() / 2);
		// After a quarter turn the x axis spans the stored height, so the factors pair the
		// displayed height with the stored width; the 1000x750 decode gets 1000/1000 and 750/750.
		if (rot == 90 || rot == 270)
		{
			matrix.postScale((float) dstHeight / (float) srcBitmap.getWidth(), (float) dstWidth / (float) srcBitmap.getHeight());
		}
		else
		{
			matrix.postScale((float) dstWidth / (float) srcBitmap.getWidth(), (float) dstHeight / (float) srcBitmap.getHeight());
		}
		
		Bitmap resizedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
		
		return resizedBitmap;
	}

	/**
	 * Only the three pure rotation orientations give 90, 180 or 270; normal, mirrored or missing
	 * tags and read errors give 0.
	 */
	public static int readExifRotation(String srcPath) {
		int result = 0;
		try {
			ExifInterface exif = new ExifInterface(srcPath);
			int rot = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (rot) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				result = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				result = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				result = 270;
				break;
			}
		} catch (IOException ex) {
			Log.logException(ex);
		}

		return result;
	}

	/**
	 * Passes only the absolute path, with no mime types and no completion callback.
	 */
	public static void scanMediaFile(Context context, File file, String mimeType) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}
}
