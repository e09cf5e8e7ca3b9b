/*
 * Loads remote images, scales them to a requested size and hands them to the inherited worker and
 * its cache. A process-wide instance downloads bytes through a BytesLoader, decodes them in two
 * passes with a sample size, crops them to the target box and rotates them. The bitmap goes into
 * the memory cache, and into the disk cache when that is enabled. displayImageInto records each
 * view and its request in pendingViews and pendingRequests, and cancels the oldest request once
 * 100 are pending; PendingRemovalListener removes entries when a load completes. The synchronous
 * getters first check the shared instance's memory cache, then download and decode on the calling
 * thread.
 */
package net.daltarix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import net.dx.frameworks.imagecache.ImageRequest;

public class ImageLoader extends net.dx.frameworks.imagecache.ImageWorker {

	/**
	 * Package-visible so PendingRemovalListener can log under the same tag.
	 */
	static final String TAG = ImageLoader.class.getSimpleName();
	/**
	 * Set by setLoadingPlaceholder; the synchronous getters compare each loaded bitmap's drawable
	 * against it by reference before caching the bitmap.
	 */
	private Drawable placeholder;
	private BytesLoader downloader;
	private Context context;

	/**
	 * Views whose loads are in flight, oldest first; package-visible so PendingRemovalListener can
	 * drop finished ones. The capacity of 100 makes add throw when full, which the size check in
	 * displayImageInto prevents.
	 */
	Queue<ImageView> pendingViews;
	/**
	 * The latest request for each pending view, kept in step with pendingViews so a view's request
	 * can be cancelled.
	 */
	Map<ImageView, ImageRequest> pendingRequests;
	
	private static ImageLoader instance;
	
	/**
	 * Read by the constructor and getCacheSize, so setCacheName must run before the first
	 * getInstance for the cache to take that name.
	 */
	private static String cacheName = null;
	
	public static void setCacheName(String name) {
		cacheName = name;
	}

	/** Returns the shared instance, created on first use */
	public static ImageLoader getInstance(Context context) {
		// The instance keeps the application context rather than the caller's context, so it does
		// not hold on to a passed-in Activity.
		if (instance == null) {
			instance = new ImageLoader(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Returns null before the first getInstance and after shutdown; the display and getter methods
	 * all go through it.
	 */
	public static ImageLoader peekInstance () {
		return instance;
	}
	
	protected ImageLoader(Context context) {
		super(context);

		this.context = context;

		this.pendingViews = new ArrayBlockingQueue<ImageView>(100);
		this.pendingRequests = new HashMap<ImageView, ImageRequest>();

		downloader = new ImageFetcher(context);

		// With disk caching on, the cache is named by cacheName; otherwise it is memory-only, with
		// a small memory cache.
		if (ServerConfig.isDiskCacheEnabled()) {
			net.dx.frameworks.imagecache.ImageCache.CacheParams cfg = new net.dx.frameworks.imagecache.ImageCache.CacheParams(context, cacheName);
			cfg.compressQuality = 50;
			addImageCache(cfg);
		}else {
			net.dx.frameworks.imagecache.ImageCache.CacheParams cfg = new net.dx.frameworks.imagecache.ImageCache.CacheParams(context, "cacle");
			cfg.diskCacheEnabled = false;
			cfg.memCacheSize = 1024 * 1024; // 1M
			cfg.compressQuality = 50;
			addImageCache(cfg);
		}

		// 任务完成后从待处理队列中移除
		setOnLoadCompleteListener(new PendingRemovalListener(this));
	}

	@Override
	protected Bitmap processBitmap(ImageRequest request) {
		Logger.info(TAG,"取网络or内存卡=="+request.url);
		CacheEntry item = loadSampledBitmapResult(request);
		if (item != null && !item.bitmap.isRecycled()) {
			return item.bitmap;
		}
		
		return null;
	}

	public void setLoadingPlaceholder(int resID,int resDrawable) {
		// An OutOfMemoryError here is swallowed, so placeholder keeps its previous value.
		try {
			placeholder = context.getResources().getDrawable(resDrawable);

			setLoadingImage(resID);
			
		} catch (OutOfMemoryError e) {}
	}

	/**
	 * Returns null for a failed download, a failed decode or any thrown exception, so callers only
	 * need a null check.
	 */
	private CacheEntry loadSampledBitmapResult(ImageRequest request) {
		
		CacheEntry item = new CacheEntry();
		item.url = request.url;
		try {
			Bitmap image = downloadSampledBitmap(request);
			if (image != null) {
				item.bitmap = image;
			} else {
				Logger.debug(TAG, "load from web fail: " + item.url);
				item = null;
			}

		} catch (Exception e) {
			Logger.debug(TAG, "url=" + item.url);
			Logger.printException(e);
			item = null;
		}

		return item;
	}
	
	/**
	 *  用户头像
	 */
	public Bitmap getBitmap(String url) {
		// Runs on the calling thread. The request carries only a url, so its width and height are
		// whatever ImageRequest defaults to; when width is 0, decodeSampledBitmap keeps the
		// image's own size.
		Bitmap bitmap = ImageLoader.peekInstance().getImageCache().getBitmapFromMemCache(url);
		if (bitmap == null) {
			ImageRequest request = new ImageRequest();
			request.url = url;
			CacheEntry cacheEntry = loadSampledBitmapResult(request);
			if (cacheEntry == null) {
				return null;
			}
			
			// Only a bitmap whose drawable is a different object from the placeholder is added to
			// the cache; either way the bitmap is returned.
			if(ImageUtil.bitmapToDrawable(cacheEntry.bitmap, context) != placeholder){
				ImageLoader.peekInstance().getImageCache().addBitmapToCache(request, cacheEntry.bitmap);
			}else{
				Logger.warn(TAG, "加载用户头像失败="+url);
			}
			
			bitmap = cacheEntry.bitmap;
		}
		
		return bitmap;
	}
	
	/**
	 * 会根据View的大小来压缩
	 */
	private Bitmap downloadSampledBitmap(ImageRequest request) throws Exception {
		
		byte[] data = downloader.load(request);
		Bitmap bitmap = null;
		if (data != null) {
			bitmap = decodeSampledBitmap(data, 0, data.length, request.width, request.height, request.orientation);
		} else {
			Logger.warn(TAG,request.url+"  下载失败");
		}

		return bitmap;
	}

	/**
	 * Decodes in two passes: bounds first, then pixels at the computed sample size. It then crops
	 * to exactly width by height and rotates by orientation degrees. Running out of memory yields
	 * null instead of an error.
	 */
	public static Bitmap decodeSampledBitmap(byte[] data, int offset, int length, int width, int height, int orientation) {

		Bitmap image = null;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeByteArray fills only outWidth and outHeight and
			// returns no bitmap.
			options.inJustDecodeBounds = true;
			// 不强制回收内存, 表示马上释放但非强制
			options.inPurgeable = true;

			//options.inJustDecodeBounds=true时，返回空
			BitmapFactory.decodeByteArray(data, offset, length, options);

			// A width of 0 means no target, so the raw size is used for both sides; the sample
			// size is then 1 and the crop keeps the full image.
			if (width == 0) {
				width = options.outWidth;
				height = options.outHeight;
			}

			options.inSampleSize = calculateInSampleSize(options, width, height);

			Logger.info(TAG, "options.inSampleSize=" + options.inSampleSize + " outWidth=" + options.outWidth + " outHeight=" + options.outHeight + " width=" + width + " height=" + height);

			options.inJustDecodeBounds = false;
			// Decode bitmap with inSampleSize set
			image = BitmapFactory.decodeByteArray(data, offset, length, options);

			if (image != null) {
				// Scales and center-crops to width by height; OPTIONS_RECYCLE_INPUT recycles the
				// decoded intermediate.
				image = ThumbnailUtils.extractThumbnail(image, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

				// 旋转图片
				image = rotateBitmap(image, orientation);
			}

		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			image = null;
		}

		return image;
	}

	/**
	 * rotate Bitmap according to the orientation
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		// Orientation is in degrees about the center. For a non-zero value, a rotated copy is
		// returned and the argument is recycled, so callers must use only the result; a 90 turn
		// swaps the width and height.
		if (orientation == 0 || bitmap == null) {
			return bitmap;
		}

		Matrix matrix = new Matrix();
		matrix.setRotate(orientation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);

		Bitmap dstBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (bitmap != null) {
			bitmap.recycle();
		}

		return dstBitmap;
	}

	/**
	 * Example: raw 2000x1000 into 200x200. The width is larger, so the ratio uses the height:
	 * round(1000/200) = 5. The pixel cap is 200*200*2 = 80000, and 2000000/25 = 80000 is not above
	 * it, so the result stays 5.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int dstWidth, int dstHeight) {
		// 原始图片的宽高
		final int rawHeight = options.outHeight;
		final int rawWidth = options.outWidth;
		int inSampleSize = 1;

		if (rawHeight > dstHeight || rawWidth > dstWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			if (rawWidth > rawHeight) {
				// The ratio comes from the shorter raw side.
				inSampleSize = Math.round((float) rawHeight / (float) dstHeight);
			} else {
				inSampleSize = Math.round((float) rawWidth / (float) dstWidth);
			}

			// This offers some additional logic in case the image has a strange
			// aspect ratio.
			final float totalPixels = rawWidth * rawHeight;
			// Anything more than 2x the requested pixels we'll sample down
			// further.
			final float totalReqPixelsCap = dstWidth * dstHeight * 2;

			// Raises the sample size one step at a time until the decoded pixel count is at most
			// twice the target's.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}

		return inSampleSize;
	}

	/**
	 * 从网络拉取图片, 并显示在指定的ImageView中
	 * 
	 * @param url
	 *            图片所在url地址
	 */

	public void displayImage(String url, ImageView intoView, int defaultImageResId) {
		// The image_size dimension is converted to pixels and truncated; the target is a square.
		int width = (int) context.getResources().getDimension(net.dx.groupshare.R.dimen.image_size);
		int height = width;
		
		displayImageInto(url, intoView, width, height, defaultImageResId);
	}

	public void displayImageAtDefaultSize(String url, ImageView intoView) {
		int width = (int) context.getResources().getDimension(net.dx.groupshare.R.dimen.image_size);
		int height = width;
		
		displayImageInto(url, intoView, width, height, -1);
	}

	public void displayImageSized(String url, ImageView intoView, int width, int height) {
		displayImageInto(url, intoView, width, height, -1);
	}

	public void displayImageInto(String url, ImageView intoView, int width, int height, int defaultImageResId) {
		if (intoView == null) {
			return;
		}

		if (TextUtils.isEmpty(url)) {
			intoView.setImageResource(defaultImageResId);

		} else {
			ImageRequest request = new ImageRequest();
			request.url = url;
			request.width = width;
			request.height = height;
			request.defaultImageResId = defaultImageResId;
			
			// The load starts first. Removing then adding moves a reused view to the tail so it
			// appears only once, and put replaces that view's earlier request.
			ImageLoader.peekInstance().loadImage(request, intoView);

			pendingViews.remove(intoView);
			pendingViews.add(intoView);
			pendingRequests.put(intoView, request);
			
			// When the count reaches 100, the oldest view is polled and its request cancelled, so
			// the next add stays under the queue's capacity.
			if (pendingViews.size() > 99) {
				// 达到100个任务时取消最早的任务
				intoView = pendingViews.poll();

				request = pendingRequests.remove(intoView);
				if (request != null) {
					Logger.warn(TAG, "cancelPotentialWork="+request.url);
					cancelWork(request, intoView);
				}
			}
		}
	}
	
	// 一次性取消所有待处理任务
	public void cancelPendingViews() {

		// Cancels each request that is still recorded, then empties both collections.
		for (ImageView imageView : pendingViews) {

			ImageRequest request = pendingRequests.remove(imageView);
			if (request != null) {
				cancelWork(request, imageView);
			}
		}

		pendingViews.clear();
		pendingRequests.clear();
	}

	public long getCacheSize() {
		
		// Measures the directory named by cacheName whether or not the disk cache is enabled.
		File root = net.dx.frameworks.imagecache.ImageCache.getDiskCacheDir(context, cacheName);
		Logger.info(TAG, root.getAbsolutePath());
		long size = FileUtil.getTotalSize(root);
		
		return size;
	}

	/**
	 * Stops tasks, then clears and closes the cache, then drops the instance so the next
	 * getInstance builds a new one.
	 */
	public void shutdown() {
		// 取消所有任务
		setExitTasksEarly(true);

		// 清空缓存
		clearCache();
        closeCache();
	    
	    instance = null;
	}
	
	/**
	 * Reads the URL stream directly on the calling thread, bypassing the downloader and the cache;
	 * returns null on any failure.
	 */
	public Drawable getDrawableFromUrl(String url) {
		Drawable image = null;
		InputStream is = null;
		try {
			is = new URL(url).openStream();
			image = Drawable.createFromStream(is, "image.jpg");
		} catch (Exception ex) {
			Logger.printException(ex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		return image;
	}
	
	
	/**
	 * Like getBitmap, but decodes at full size with no sampling, cropping or rotation.
	 */
	public Bitmap getBitmapFromUrl(String url) {
		Bitmap bitmap = ImageLoader.peekInstance().getImageCache().getBitmapFromMemCache(url);
		if (bitmap == null) {
			ImageRequest request = new ImageRequest();
			request.url = url;
			CacheEntry cacheEntry = loadRawBitmapResult(request);
			
			if(ImageUtil.bitmapToDrawable(cacheEntry.bitmap, context) != placeholder){
				ImageLoader.peekInstance().getImageCache().addBitmapToCache(request, cacheEntry.bitmap);
			}else{
				Logger.warn(TAG, "获取图片失败="+url);
			}
			
			bitmap = cacheEntry.bitmap;
		}
		
		return bitmap;
	}
	
	/**
	 * Unlike loadSampledBitmapResult, it always returns an entry; on failure the entry's bitmap is
	 * left unset.
	 */
	private CacheEntry loadRawBitmapResult(ImageRequest request) {
		
		CacheEntry item = new CacheEntry();
		item.url = request.url;
		try {
			Bitmap image = downloadRawBitmap(request);
			if (image != null) {
				item.bitmap = image;
			} else {
				Logger.debug(TAG, "load from web fail: " + item.url);
			}

		} catch (Exception e) {
			Logger.debug(TAG, "url=" + item.url);
			Logger.printException(e);
		}

		return item;
	}
	
	/**
	 * 从网络拉取图片
	 * 
	 * @param url
	 *            图片所在url地址
	 * @param width
	 *            加载成功后欲显示的宽度
	 * @param height
	 *            加载成功后欲显示的高度
	 */

	public Bitmap getSizedBitmap(String url, int width, int height, int defaultImageResId) {
		
		// defaultImageResId is copied into the request only when it is not -1.
		Bitmap bitmap = ImageLoader.peekInstance().getImageCache().getBitmapFromMemCache(url);
		if (bitmap == null) {
			ImageRequest request = new ImageRequest();
			request.url = url;
			request.width = width;
			request.height = height;
			if(defaultImageResId != -1){
				request.defaultImageResId = defaultImageResId;
			}
			
			CacheEntry cacheEntry = loadSampledBitmapResult(request);
			if (cacheEntry == null) {
				return null;
			}
			if(ImageUtil.bitmapToDrawable(cacheEntry.bitmap, context) != placeholder){
				ImageLoader.peekInstance().getImageCache().addBitmapToCache(request, cacheEntry.bitmap);
			}else{
				Logger.warn(TAG, "获取图片失败="+url);
			}
			
			bitmap = cacheEntry.bitmap;
		}
		
		return bitmap;
	}
	
	private Bitmap downloadRawBitmap(ImageRequest request) throws Exception {
		
		byte[] data = downloader.load(request);
		// A null download makes data.length throw, and loadRawBitmapResult catches and logs it;
		// undecodable bytes give null.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
}
