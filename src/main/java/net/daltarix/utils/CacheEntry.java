/*
 * Pairs a URL string with its decoded Bitmap as one cache record.
 */
package net.daltarix.utils;

import android.graphics.Bitmap;

class CacheEntry {
	String url;
	Bitmap bitmap;
}
