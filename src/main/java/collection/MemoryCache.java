package collection;

import android.util.LruCache;

/**
 * Keeps at most maxSize entries, dropping the least recently used first. Safe to share between
 * threads.
 */
public class MemoryCache<K, V> {
    private final LruCache<K, V> cache;

    public MemoryCache(int maxSize) {
        cache = new LruCache<>(maxSize);
    }

    // null when the key is absent
    public V get(K key) {
        return cache.get(key);
    }

    public V put(K key, V value) {
        return cache.put(key, value);
    }
}
