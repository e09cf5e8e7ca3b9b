/*
 * Decodes image files into downsampled bitmaps and produces thumbnails for images and media files.
 * The decoding methods use a two-pass pattern. The first BitmapFactory pass, with
 * inJustDecodeBounds set, only fills outWidth and outHeight. A sample size is then computed from
 * those values, and the flag must be cleared before the second pass or no pixels are decoded. Each
 * method uses its own rule for the sample size, and getThumbnailByKind chooses between the local
 * decoder and ThumbnailUtils by kind. Errors that are caught are swallowed and show up as a null
 * result.
 */
package net.talrolor.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

@SuppressLint("NewApi")
@TargetApi(10)
public class BitmapUtils2 {
	static final String TAG = BitmapUtils2.class.getSimpleName();
	/**
	 * Kind value that getThumbnailByKind sends to decodeScaledBitmap; every other kind goes to
	 * ThumbnailUtils.
	 */
	public static final int IMAGE_KIND = 10;

	/**
	 * Returns null for a blank or missing path. A maxWidth of 0 means there is no target, so the
	 * file is decoded at full size and the thumbnail keeps the original dimensions.
	 */
	public static Bitmap createThumbnail(String path, int maxHeight,
			int maxWidth) {
		Bitmap bitmap = null;

		if (StringUtil.isBlank(path) || !new File(path).exists()) {
			return null;
		}
		android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
		opts.inJustDecodeBounds = true;// 只解析图片边沿，获取宽高
		BitmapFactory.decodeFile(path, opts);

		opts.inJustDecodeBounds = false;
		int width = opts.outWidth;
		int height = opts.outHeight;
		// Takes the smaller of the two integer ratios. For example, a 1600x900 image with a
		// 400x300 target gives 900/300=3 and 1600/400=4, so the sample size is 3.
		int scaledK = maxWidth == 0 ? 1 : height / maxHeight;// 根据缩放比例缩放图片
		int scaleWK = maxWidth == 0 ? 1 : width / maxWidth;
		if (scaleWK < scaledK) {
			scaledK = scaleWK;
		}
		// A ratio of 0 happens when the image is smaller than the target on that axis, and it
		// falls back to 1, which means no downsampling.
		if (scaledK > 0)
			opts.inSampleSize = scaledK;
		else
			opts.inSampleSize = 1;
		bitmap = BitmapFactory.decodeFile(path, opts);

		// This runs after the decode, so the zero check above still sees the caller's value; the
		// thumbnail then keeps the source size.
		if (maxWidth == 0) {
			maxWidth = width;
			maxHeight = height;
		}

		// extractThumbnail scales and centre-crops to exactly maxWidth x maxHeight, and
		// OPTIONS_RECYCLE_INPUT recycles the intermediate decoded bitmap, so only the returned one
		// may be used.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, maxWidth, maxHeight,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * Decodes within a fixed 480x640 budget computed by calculateSampleSize. Returns null for a
	 * missing file, or when the full decode runs out of memory.
	 */
	public static Bitmap decodeScaledBitmap(String path) {
		Bitmap bitmap = null;
		File file = new File(path);
		if (StringUtil.isBlank(path) || !file.exists()) {
			return null;
		}
		try {
			int maxHeight = 640;
			int maxWidth = 480;
			android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
			opts.inJustDecodeBounds = true;// 只解析图片边沿，获取宽高
			// With inJustDecodeBounds set, this call only fills the size fields and yields no
			// bitmap, so bitmap stays null unless the second decode succeeds.
			bitmap = BitmapFactory.decodeFile(path, opts);
			opts.inJustDecodeBounds = false;
			// 计算缩放比例
			opts.inSampleSize = calculateSampleSize(opts, maxWidth/* 宽 */,
					maxHeight/* 高度 */);
			bitmap = BitmapFactory.decodeFile(path, opts);

		} catch (OutOfMemoryError e) {
		}
		return bitmap;
	}

	/**
	 * Uses the ratio of the shorter image side to its target, then raises it until the sampled
	 * pixel count is at most twice the requested area. For example, a 4000x3000 image against
	 * 480x640 gives heightRatio=round(4.69)=5 and widthRatio=round(8.33)=8; width>height picks 5,
	 * and 12,000,000/25=480,000 is under the 614,400 cap, so the result is 5. Images within the
	 * target on both axes get 1.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 源图片的高度和宽度
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		float totalPixels = 0;
		if (height > reqHeight || width > reqWidth) {
			// 计算出实际宽高和目标宽高的比率
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = width > height ? heightRatio : widthRatio;// 按较短边计算
			totalPixels = height * width;
			float totalReqPixelsCap = reqWidth * reqHeight * 2;
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	/**
	 * 根据文件大小获取缩放比例
	 * 
	 * @param file
	 *            文件
	 * @return int
	 */
	public static int getFileSizeScale(File file) {
		// One step per 400 KB of file length, floored, with a minimum of 1. A 1 MB file gives
		// 1,048,576/400/1024 = 2, and anything under 400 KB gives 1.
		int s = (int) (file.length() / 400 / 1024);
		if (s == 0) {
			s = 1;
		}
		return s;
	}

	/**
	 * 优化bitmap解码
	 * 
	 * @param path
	 *            文件路径
	 * @param viewHeight
	 *            view 高度
	 * @param viewWidth
	 *            view 宽度
	 * @return Bitmap 对象
	 */
	public static Bitmap decodeBitmapSampled(String path, int viewHeight,
			int viewWidth) {
		Bitmap bitmap = null;
		try {
			final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(path, options);

			options.inJustDecodeBounds = false;
			final int height = options.outHeight;// out为未缩放前的图片尺寸
			final int width = options.outWidth;
			int inSampleSize = 1;
			// The sample size is the integer average of the two floored ratios. For example, a
			// 2000x1500 image in a 500x500 view gives (4+3)/2=3, while an image smaller than the
			// view ends with 0 and falls back to 1.
			final int heightRatio = height / viewHeight;
			final int widthRatio = width / viewWidth;
			inSampleSize = widthRatio + heightRatio;
			inSampleSize /= 2;
			options.inSampleSize = inSampleSize > 0 ? inSampleSize : 1;

			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
		}
		return bitmap;
	}

	public static Bitmap createEmptyBitmap(String fileName, int width,
			int height) {
		return null;
	}

	public static Bitmap createVideoThumbnail(String filePath, int width,
			int height, int kind) {
		return ThumbnailUtils.createVideoThumbnail(filePath, kind);
	}

	public static Bitmap createFallbackThumbnail(String filePath, int width,
			int height, int kind) {
		return ThumbnailUtils.extractThumbnail(null, height, width,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	public static Bitmap createFallbackThumbnailFromPath(String path,
			int maxWidth, int maxHeight, int kind) {
		return ThumbnailUtils.extractThumbnail(null, maxHeight, maxWidth,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	public static Bitmap createFallbackThumbnailAlt(String filePath,
			int width, int height, int kind) {
		return ThumbnailUtils.extractThumbnail(null, height, width,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * Prefers a picture embedded in the media file. If there is none, or it cannot be decoded, it
	 * takes the frame at 5,000,000 microseconds. Returns null for a blank or missing path, or when
	 * the retriever fails, because every throwable is swallowed.
	 */
	@SuppressLint("NewApi")
	public static Bitmap getMediaThumbnail(String filePath) {
		Bitmap bitmap = null;
		if (StringUtil.isBlank(filePath) || !new File(filePath).exists()) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			byte[] bytes = retriever.getEmbeddedPicture();
			if (bytes != null) {
				try {
					bitmap = BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length);
				} catch (OutOfMemoryError e) {
				}
			}
			if (bitmap == null)
				bitmap = retriever.getFrameAtTime(1000 * 1000 * 5);// 获取第5秒的帧
		} catch (IllegalArgumentException ex) {
		} catch (RuntimeException ex) {
		} catch (Throwable ex) {
		} finally {
			try {
				// Release sits in finally so the retriever is freed on every path, and any failure
				// it raises is ignored so it cannot replace the result.
				retriever.release();
			} catch (Exception ex) {
			}
		}
		return bitmap;
	}

	/**
	 * Any kind other than IMAGE_KIND is passed to ThumbnailUtils.createImageThumbnail(String,
	 * int), looked up by reflection. A reflection failure is printed and leaves the result null.
	 */
	public static Bitmap getThumbnailByKind(String path, int kind) {
		Bitmap bitmap = null;
		if (kind == IMAGE_KIND) {
			bitmap = decodeScaledBitmap(path);
		} else {
			try {
				bitmap = (Bitmap) ThumbnailUtils.class.getMethod(
						"createImageThumbnail", String.class, int.class)
						.invoke(null, path, kind);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

}
