/*
 * Keeps decoded bitmaps in an in-memory LRU whose limit counts bytes and, when diskCacheEnabled is
 * set, as compressed files in a folder under the app cache directory, each named by the hex MD5 of
 * its URL. Callers ask getBitmapFromMemCache first, then getBitmapFromDiskCache off the main
 * thread, which decodes the file and puts the result back in memory. addBitmapToCache fills both
 * layers, writing through a ".tmp" file that is renamed into place. clearCache empties both
 * layers, while close empties only memory.
 */
package net.dx.frameworks.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps kept in memory (an LRU bounded in bytes) and, when enabled, as compressed files in the
 * app's cache folder. Both are keyed by the request URL.
 */
public class ImageCache {

    /** How the cache is set up. */
    public static class CacheParams {
        final File diskCacheDir;
        /**
         * This limit is in bytes because sizeOf returns getByteCount: 5 * 1024 * 1024 is
         * 5,242,880, so one 1000x1000 ARGB_8888 bitmap (4 bytes a pixel, 4,000,000 bytes) takes
         * about three quarters of it.
         */
        public int memCacheSize = 5 * 1024 * 1024;
        /**
         * Passed to Bitmap.compress as its quality; PNG, the default format in ImageRequest, is
         * lossless and ignores it.
         */
        public int compressQuality = 70;
        public boolean diskCacheEnabled = true;

        public CacheParams(Context context, String diskCacheName) {
            diskCacheDir = getDiskCacheDir(context, diskCacheName);
        }
    }

    private final CacheParams params;
    private final LruCache<String, Bitmap> memCache;

    public ImageCache(CacheParams params) {
        this.params = params;
        memCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Weighing entries by pixel bytes makes memCacheSize bound memory rather than
                // entry count; an entry bigger than the whole limit is evicted right after it is
                // put.
                return bitmap.getByteCount();
            }
        };
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir().getPath() + File.separator + uniqueName);
    }

    public Bitmap getBitmapFromMemCache(String url) {
        // LruCache rejects a null key, so a null URL is answered as a miss here.
        if (url == null) {
            return null;
        }
        return memCache.get(url);
    }

    /** Reads the disk copy into the memory cache; call it off the main thread. */
    public Bitmap getBitmapFromDiskCache(ImageRequest request) {
        if (!params.diskCacheEnabled || request.url == null) {
            return null;
        }
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = new FileInputStream(diskFile(request.url));
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // not cached on disk
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (bitmap != null) {
            memCache.put(request.url, bitmap);
        }
        return bitmap;
    }

    public void addBitmapToCache(ImageRequest request, Bitmap bitmap) {
        if (request.url == null || bitmap == null) {
            return;
        }
        memCache.put(request.url, bitmap);
        if (!params.diskCacheEnabled) {
            return;
        }
        File file = diskFile(request.url);
        // An existing copy is kept, so a newer bitmap for the same URL updates memory only.
        if (file.exists()) {
            return;
        }
        params.diskCacheDir.mkdirs();
        // Writing to a side file and renaming means a reader never decodes a half-written file
        // under the final name.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            if (bitmap.compress(request.compressFormat, params.compressQuality, out)) {
                // Closed before the rename so every byte is written; nulling out keeps finally
                // from closing it again.
                out.close();
                out = null;
                temp.renameTo(file);
            }
        } catch (IOException e) {
            // the picture stays in memory only
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            // After a successful rename the temp path is gone and this does nothing; after a
            // failed compress or write it removes the partial file.
            temp.delete();
        }
    }

    /** Empties both caches. */
    public void clearCache() {
        memCache.evictAll();
        File[] files = params.diskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Frees the memory cache; the disk copies stay for the next start. */
    public void close() {
        memCache.evictAll();
    }

    private File diskFile(String url) {
        return new File(params.diskCacheDir, hashKey(url));
    }

    private static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask keeps each byte unsigned, so the byte -1 prints as "ff" and the 16-byte
                // digest gives 32 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the name falls back to the decimal String.hashCode, which may carry a
            // minus sign and may be shared by different URLs.
            return String.valueOf(key.hashCode());
        }
    }
}
