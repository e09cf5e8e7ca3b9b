package net.dx.frameworks.imagecache;

import android.graphics.Bitmap;

/**
 * One image to load: where it comes from, the size to show it at and how to keep it on disk.
 */
public class ImageRequest {
    /** http(s) URL, file: URI or file path; also the cache key. */
    public String url;
    public int width;
    public int height;
    /** Clockwise degrees to turn the decoded picture by (from the EXIF tag). */
    public int orientation;
    /** Encoding of the disk cache copy. */
    public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    /** Shown when there is nothing to load or the load fails. */
    public int defaultImageResId;
}
