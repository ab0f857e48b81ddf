package collection;

import java.util.HashMap;

/**
 * A plain map with no locking of its own: callers guard it.
 */
public class SimpleMap<K, V> {
    private final HashMap<K, V> map = new HashMap<>();

    public V get(K key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public V remove(K key) {
        return map.remove(key);
    }
}
