/*
 * Loads the bytes for an image request from an http URL, a file: URI or a plain path, and returns
 * null on any failure. Local files become thumbnails chosen by file type and encoded as PNG bytes;
 * this is skipped when the system reports under 10 MB of free memory. Downloads are read fully
 * into memory and retried on I/O errors. Both loaders are synchronized on the fetcher, so one
 * instance serves one load at a time.
 */
package net.daltarix.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import net.dx.frameworks.imagecache.ImageRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

@SuppressLint("DefaultLocale")
public class ImageFetcher  implements BytesLoader {
	private static final String TAG =  ImageFetcher.class.getSimpleName();

	/**
	 * 默认缓冲大小
	 */
	private static final int BUFFER_SIZE = 8 * 1024;

	private static final int MIN_MEMORY_BYTES = 10 * 1024 * 1024;
	/**
	 * Free system memory below this many bytes makes local loads return null.
	 */
	private static final int LOW_MEMORY_LIMIT = 10 * 1024 * 1024;

	private ActivityManager am;
	private Context context;

	public ImageFetcher(Context context) {
		// The ActivityManager is fetched once here and used for the memory check before each local
		// load.
		am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		this.context = context;
	}

	@Override
	public byte[] load(ImageRequest request) throws URISyntaxException  {
		try {
			final String url = request.url;
			if (url!=null) {
				// The prefix test ignores case and surrounding spaces, so https URLs also
				// download. Downloads start with a retry count of zero.
				if (url.trim().toLowerCase().startsWith("http")) {
					return downloadBitmap(request, 0);
				} else if (url.trim().toLowerCase().startsWith("file:")) {
					File file;
					try {
						// A malformed URI throws URISyntaxException out to the caller. A URI the
						// File constructor rejects, such as a non-absolute one, ends the load with
						// null instead.
						file = new File(new URI(url));
					} catch (IllegalArgumentException e) {
						return null;
					}
					if (file.exists() && file.canRead()) {
						return loadFromFile(request, file);
					}
				} else {
					final File file = new File(url);
					if (file.exists() && file.canRead()) {
						return loadFromFile(request, file);
					}
				}
			}
		} catch (OutOfMemoryError e) {
		}
		return null;
	}

	/***
	 * 从sd卡读取图片
	 */
	private synchronized byte[] loadFromFile(ImageRequest request, File file) {
		byte[] bitmap = null;
		// The memory gate runs before any decoding. When it fails, or the file type has no case
		// below, the result is null.
		if (file != null && (getAvailableMemory() >= LOW_MEMORY_LIMIT)) {
			FileUtil.FILE_TYPE type= FileUtil.getDataType(file, context.getApplicationContext());
			switch(type) {
				case PHOTO:
					request.compressFormat= Bitmap.CompressFormat.JPEG;
					
					Bitmap img = null;
					try {
						// The bitmap is recycled in finally once its PNG bytes exist, even if
						// compression throws.
						img = BitmapUtil.createThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
						// Before Android 10 the thumbnail comes unrotated and the EXIF rotation is
						// recorded for the decoder to apply; from Android 10 it comes upright.
						request.orientation= android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q ? getExifRotation(file.getAbsolutePath()) : 0;
						if (img!=null) {
							bitmap= ImageUtil.compressBitmap(img, Bitmap.CompressFormat.PNG, true);
						}
					} finally {
						if (img!=null) {
							img.recycle();
						}
					}
					break;
				case MUSIC:
				case VIDEO:
					request.compressFormat= Bitmap.CompressFormat.JPEG;
					Bitmap videoThumbnail = null;
					try {
					    videoThumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
					    if (videoThumbnail!=null) {
							bitmap= ImageUtil.compressBitmap(videoThumbnail, Bitmap.CompressFormat.PNG, true);
						}
					} finally {
						if (videoThumbnail!=null) {
							videoThumbnail.recycle();
						}
					}
					break;
				case APP:
					// APK files yield their icon drawable, which is converted straight to PNG
					// bytes.
					Drawable appIcon= ImageUtil.getApkIcon(context, file.getAbsolutePath());
					if (appIcon!=null) {
						bitmap= ImageUtil.toPngBytes(appIcon);
					}
					break;
				default:
					break;
			}
		}
		return bitmap;
	}

	public int getExifRotation(String path) {
		int rotation = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag reads as normal, and mirrored orientations fall to the default, so
			// both give 0. An unreadable file is logged and also gives 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			default:
				rotation = 0;
				break;
			}
		} catch (IOException e) {
			Logger.error(e);
		}
		return rotation;
	}

	/***
	 * 从http下载图片
	 *
	 * @return 如果下载成功则返回图片byte数组文件，否则返回null
	 */
	private synchronized byte[] downloadBitmap(ImageRequest request, int retryCount) {

		final String url = request.url;
		// Each read chunk lands in this 1 KB buffer. After a full download the variable is
		// replaced by the whole body, which is what gets returned.
		byte[] data = new byte[1024];
		ByteArrayOutputStream dataStream = null;

		BufferedOutputStream out = null;
		ReliableInputStream in = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("GET");
			int statusCode = connection.getResponseCode();
			Logger.info(TAG, url + "-> " + statusCode);
			// Any status outside 200–299 ends with null and no retry.
			if (statusCode < 200 || statusCode >= 300) {
				return null;
			}
			String contentType = connection.getContentType();
			// Only an exact image/jpeg content type changes the request's format. Other types
			// leave it as it was.
			if ("image/jpeg".equals(contentType)) {
				request.compressFormat = Bitmap.CompressFormat.JPEG;
			}
			// getContentLength is -1 when the server sends no length, which logs as -1B.
			Logger.info(TAG, url + " " + contentType + " " + FormatUtil.formatSize(connection.getContentLength()));
			in = new ReliableInputStream(new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE));
			dataStream = new ByteArrayOutputStream();
			int n = 0;
			Logger.debug(TAG, "正在下载->" + url);
			while ((n = in.read(data)) != -1) {
				dataStream.write(data, 0, n);
			}
			dataStream.flush();
			Logger.debug(TAG, "下载结束->" + url);
			data = dataStream.toByteArray();
		} catch (IOException e) {
			if (retryCount < 3) {
				Logger.debug(TAG, "Error in downloadBitmap " + url + " reconnect count->" + (retryCount + 1));
				// An IOException retries by recursion until retryCount reaches 3, so a URL gets at
				// most four attempts before null.
				return downloadBitmap(request, retryCount + 1);
			}
			return null;
		} catch (Exception e) {// Something went
			// wrong
			Logger.debug(TAG, "Error in downloadBitmap - " + url + " : " + e);
			// Any exception other than IOException fails at once, with no retry.
			return null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (dataStream != null) {
					dataStream.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return data;
	}

	/***
	 * 包装InputStream
	 *
	 */
	public class ReliableInputStream extends FilterInputStream {

		public ReliableInputStream(InputStream is) {
			super(is);
		}

		/**
		 * Loops until n bytes have been passed. When the wrapped stream skips nothing, one byte is
		 * read to tell end of stream from a stall, and that byte counts as skipped. Skipping 10
		 * where the stream skips 4, then 0, then 5 gives 4+1+5 = 10. A shorter count means the
		 * stream ended.
		 */
		@Override
		public long skip(long n) throws IOException {
			long m = 0L;
			while (m < n) {
				long _m = in.skip(n - m);
				if (_m == 0L) {
					// EOF
					if (read() < 0)
						break;
					_m = 1L;
				}
				m += _m;
			}
			return m;
		}
	}

	private long getAvailableMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// availMem is the free memory of the whole device, not this app's heap.
		long availLimit = mi.availMem;
		Logger.info(TAG, "剩余运行内存" + FormatUtil.formatSize(availLimit));
		return availLimit;
	}
}
