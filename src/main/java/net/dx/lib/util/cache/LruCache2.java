package net.dx.lib.util.cache;

import android.util.LruCache;

/**
 * Keeps the most recently used entries up to a count; the oldest entry goes first. Its
 * methods are synchronized, so receive threads may share it.
 */
public class LruCache2<K, V> extends LruCache<K, V> {

    public LruCache2(int maxSize) {
        super(maxSize);
    }
}
