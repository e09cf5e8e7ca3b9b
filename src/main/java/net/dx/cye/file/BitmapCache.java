/*
 * Keeps bitmaps in an LruCache whose entry size is the bitmap's pixel byte count, so maxSize is a
 * budget in bytes.
 */
package net.dx.cye.file;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

class BitmapCache extends LruCache<String, Bitmap> {
	final ImageLoader imageLoader;

	BitmapCache(ImageLoader imageloader, int maxSize) {
		super(maxSize);
		imageLoader = imageloader;

	}

	protected int bitmapSize(String key, Bitmap bitmap) {
		// Row bytes times height: for example, 400 bytes by 100 rows counts as 40000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmapSize(key, bitmap);
	}

}
