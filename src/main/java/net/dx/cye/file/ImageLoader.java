/*
 * Loads images into MyImgView widgets on one background worker and caches the results by list
 * position. display checks the memory cache first, then picks a source: an http URL whose
 * MD5-named copy exists on external storage is read from disk, any other http URL is downloaded,
 * and any non-http string is decoded as a file. Each BitmapLoadTask loads on the executor thread
 * and reports download progress and the finished bitmap through a LoadHandler. The LoadHandler
 * updates the views and fills the memory cache and soft-reference map on its own thread. Downloads
 * are re-encoded as JPEG into the disk cache, so a later call for the same URL takes the local
 * path.
 */
package net.dx.cye.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.talrolor.utils.ImageUtils;
import net.talrolor.utils.Logger;
import net.talrolor.utils.Md5Utils;
import net.talrolor.utils.StringUtil;

@SuppressLint({ "UseSparseArrays", "HandlerLeak" })
public class ImageLoader {

	// Soft references to loaded bitmaps by position, read by recycle to find the bitmap to free.
	Map<Integer, SoftReference<Bitmap>> softBitmaps;
	private LruCache<String, Bitmap> memoryCache;
	public static final String TAG = ImageLoader.class.getSimpleName();
	private LinkedBlockingQueue<Runnable> queue;
	private static final File sdCardDir = Environment
			.getExternalStorageDirectory();
	private int screenWidth, screenHeight;

	// One worker with a queue of 3; when the queue is full, DiscardOldestPolicy drops the oldest
	// waiting task, so under a burst of display calls only the most recent requests still run.
	private ThreadPoolExecutor executor;

	// Inserts only when the key is absent and the bitmap is non-null, so repeated caching of one
	// position keeps the first entry.
	public void cacheBitmap(String key, Bitmap bm) {
		if (getCachedBitmap(key) == null) {
			if (bm != null)
				memoryCache.put(key, bm);
		}
	}

	public void evict(String key) {
		memoryCache.remove(key);
	}

	public Bitmap getCachedBitmap(String key) {
		return memoryCache.get(key);
	}

	Context context;

	private Map<Integer, String> urlByPosition = new HashMap<Integer, String>();

	public ImageLoader(Context c, int screenWidth) {
		this.context = c;

		// Budget in bytes for BitmapCache, an eighth of the heap limit: a 64 MB limit gives 8 MB.
		int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;

		// The context must be an Activity or the cast fails; the screen size read here is passed
		// to the decoding of local files.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		this.screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		memoryCache = new BitmapCache(this, cacheSize);
		softBitmaps = new HashMap<Integer, SoftReference<Bitmap>>();
		queue = new LinkedBlockingQueue<Runnable>(3);
		executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
				queue, new ThreadPoolExecutor.DiscardOldestPolicy());

	}

	// Must run on a thread with a Looper, normally the main thread, because the task's constructor
	// touches the views and creates its Handler there.
	public void display(String url, MyImgView imageView, int position) {

		urlByPosition.put(position, url);

		// The memory cache is keyed by position, not URL, so a hit shows whatever was last cached
		// for that position.
		Bitmap bm = getCachedBitmap(String.valueOf(position));
		if (bm != null) {
			imageView.setImageBitmap(bm);
			return;
		}
		// Non-http strings are treated as file paths and decoded directly.
		if (url.startsWith("http")) {
			String localPath = getLocalPath(url);

			if (localPath == null) {
				executor.execute(new BitmapLoadTask(url, position, imageView,
						true));
			} else {
				Logger.info(TAG, "load  from  local");
				executor.execute(new BitmapLoadTask(localPath, position,
						imageView, false));
			}

		} else {
			Logger.info(TAG, "load  from  local no cache");
			executor.execute(new BitmapLoadTask(url, position, imageView, false));
		}

	}

	// Disk-cache lookup: the file name is the MD5 of the URL, matching what saveToDisk writes;
	// returns null when no copy exists.
	private String getLocalPath(String url) {
		String file = Md5Utils.computeMd5OfString(url);
		File localFile = new File(sdCardDir + "/ChuanYa/cache", file);

		if (localFile.exists()) {
			Logger.warn(TAG, "图片从本地获取");
			return localFile.getAbsolutePath();
		}
		return null;
	}

	// For a position never loaded, softBitmaps.get returns null and the resulting
	// NullPointerException is caught as a plain return; a live bitmap is recycled, its reference
	// cleared and its cache entry evicted, so the next display for that position loads it again.
	public void recycle(int position) {
		Bitmap bitmap = null;
		try {
			bitmap = softBitmaps.get(position).get();
		} catch (NullPointerException e) {
			return;
		}
		if (bitmap == null)
			return;
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
			softBitmaps.get(position).clear();
			evict(String.valueOf(position));
		}
	}

	// Submitted to the executor as a Runnable, so run executes on the worker thread rather than as
	// a thread of its own; the constructor runs on the caller's thread and resets the view to a 0%
	// loading state.
	class BitmapLoadTask extends Thread {
		private String url;

		// enclosing loader, used by LoadHandler
		final ImageLoader outer = ImageLoader.this;

		MyImgView imageView;
		FrameLayout loadingLayout;
		TextView percentText;
		int position;
		private boolean fromNetwork;
		/**
		 * Message codes matched by LoadHandler: 1 updates the percentage, 2 delivers the result.
		 */
		private final int PROGRESS_WHAT = 1, DONE_WHAT = 2;

		private Handler handler = new LoadHandler(this);

		public BitmapLoadTask(String url, int position, MyImgView m,
				boolean fromNetwork) {
			this.url = url;
			this.position = position;
			this.imageView = m;
			this.loadingLayout = m.progressLayout;
			this.percentText = m.progressText;
			this.fromNetwork = fromNetwork;

			imageView.setVisibility(View.GONE);
			percentText.setText("0%");
			loadingLayout.setVisibility(View.VISIBLE);

		}

		@Override
		public void run() {
			super.run();
			Bitmap bitmap;
			if (fromNetwork) {
				bitmap = downloadBitmap();
			} else {
				bitmap = loadLocalBitmap();
			}
			// Sent even when loading failed, with a null bitmap, so LoadHandler can hide the
			// loading layout and show the failure image.
			Message message = handler.obtainMessage(DONE_WHAT);
			message.obj = bitmap;
			handler.sendMessage(message);

		}

		private Bitmap downloadBitmap() {
			byte[] buffer = new byte[1024];
			HttpURLConnection urlConnection = null;
			InputStream input = null;
			Bitmap bitmap = null;
			ByteArrayOutputStream baos = null;
			int totalLength = 0, len;
			BufferedOutputStream out = null;
			try {
				URL url = new URL(this.url);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(30000);
				input = (InputStream) urlConnection.getInputStream();
				int totalSize = urlConnection.getContentLength();

				Logger.info(TAG, this.url + ",=下载文件大小="
						+ StringUtil.formatFileSize(urlConnection.getContentLength()));
				baos = new ByteArrayOutputStream();

				while ((len = input.read(buffer)) != -1) {
					totalLength += len;

					Message message = handler.obtainMessage(PROGRESS_WHAT);
					// Content length is -1 when unknown, which gives 0%; otherwise, for example,
					// 1024 of 4096 bytes reads as 25.
					message.arg1 = totalSize > 0 ? (totalLength * 100) / totalSize : 0;
					handler.sendMessage(message);
					baos.write(buffer, 0, len);
				}
				// The bitmap is assigned before saveToDisk, so a failed disk write still returns
				// the decoded image.
				bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
						baos.toByteArray().length);
				saveToDisk(bitmap, this.url);
			} catch (Exception e) {
				Logger.warn(TAG, "Error in downloadBitmap - " + this.url);
				e.printStackTrace();
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
				try {
					if (input != null)
						input.close();
					if (out != null)
						out.close();
					if (baos != null)
						baos.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		}

		private Bitmap loadLocalBitmap() {

			Bitmap bitmap = ImageUtils.decodeScaledFromFile(url, screenWidth,
					screenHeight);

			if (bitmap == null) {
				return null;
			}

			// Local loads also cache on the worker thread; LoadHandler's later cacheBitmap call
			// finds the entry and leaves it.
			cacheBitmap(String.valueOf(position), bitmap);
			SoftReference<Bitmap> sf = new SoftReference<Bitmap>(bitmap);
			softBitmaps.put(position, sf);

			return bitmap;
		}

	}

	// Writes the bitmap as JPEG at quality 80 under the MD5 of the URL, in the directory
	// getLocalPath searches, and returns its absolute path, or null for a null bitmap; I/O errors
	// propagate to the caller.
	private String saveToDisk(Bitmap bitmap, String url) throws IOException {

		if (bitmap == null) {
			Logger.warn(TAG, "图片为空，不保存");
			return null;
		}

		String destFileString = Md5Utils.computeMd5OfString(url);

		File dir = new File(sdCardDir + "/ChuanYa/cache");
		if (!dir.exists())
			dir.mkdir();

		File destFile = new File(sdCardDir + "/ChuanYa/cache", destFileString);

		BufferedOutputStream bufferedOutputStream = null;
		bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(
				destFile));
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bufferedOutputStream);
		bufferedOutputStream.flush();
		bufferedOutputStream.close();
		return destFile.getAbsolutePath();
	}

	// Skips the full count even when the wrapped stream's skip returns short.
	public class SkippingInputStream extends FilterInputStream {

		public SkippingInputStream(InputStream in) {
			super(in);
		}

		/**
		 * Returns the bytes actually skipped, which is less than n only at end of stream; for
		 * example, n = 10 with 6 bytes left returns 6.
		 */
		public long skip(long n) throws IOException {
			long m = 0L;
			while (m < n) {
				long _m = in.skip(n - m);
				if (_m == 0L) {
					// skip made no progress: read one byte to detect EOF
					if (read() < 0)
						break;
					_m = 1L;
				}
				m += _m;
			}
			return m;
		}
	}

}
