package dev.calrilia.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A small least-recently-used cache. Past its capacity the entry used longest ago is dropped and
 * handed to {@code onEvict}, as is every entry on {@link #clear()}.
 *
 * <p>Not thread-safe: the entity preview uses it from the render thread only.</p>
 */
public final class LruCache<K, V> {

    private final int capacity;
    private final Consumer<? super V> onEvict;
    /** Access order, so iteration starts at the entry used longest ago. */
    private final LinkedHashMap<K, V> entries = new LinkedHashMap<>(16, 0.75f, true);

    /** A capacity below 1 is treated as 1. */
    public LruCache(int capacity, Consumer<? super V> onEvict) {
        this.capacity = Math.max(1, capacity);
        this.onEvict = onEvict;
    }

    /** The cached value, or {@code null}; never loads. A hit counts as a use. */
    public V peek(K key) {
        return entries.get(key);
    }

    /**
     * The cached value, or the loader's answer for a miss. A {@code null} answer is returned but
     * not cached, so the next call asks the loader again.
     */
    public V get(K key, Function<? super K, ? extends V> loader) {
        V value = entries.get(key);
        if (value != null) return value;
        value = loader.apply(key);
        if (value == null) return null;
        entries.put(key, value);
        // One entry was added, so at most one has to go: the one used longest ago.
        if (entries.size() > capacity) {
            Iterator<V> eldest = entries.values().iterator();
            V evicted = eldest.next();
            eldest.remove();
            onEvict.accept(evicted);
        }
        return value;
    }

    public int size() {
        return entries.size();
    }

    /** Drops every entry, handing each to {@code onEvict}, oldest first. */
    public void clear() {
        // Emptied before the callbacks run, so a callback sees an empty cache.
        List<V> evicted = new ArrayList<>(entries.values());
        entries.clear();
        for (V value : evicted) onEvict.accept(value);
    }
}
