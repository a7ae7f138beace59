/*
 * Typed wrapper over an Ehcache that joins key parts into one string key and can fill misses from
 * a loader.
 */
package com.alnerex.generic.cache;

import net.sf.ehcache.Ehcache;

public class Cache<T> {
    private final Ehcache cache;

    public Cache(Ehcache cache) {
        this.cache = cache;
    }

    public T load(EntityLoader<T> loader, Object... keys) {
        String key = CacheUtils.getKey(keys);
        T value = CacheUtils.load(cache, key);
        if (value == null) {
            value = loader.loadOnMiss();
            // Null results are not stored, so an entity that stays missing makes every later call
            // run the loader again.
            if (value != null)
                CacheUtils.put(cache, key, value, null);
        }
        return value;
    }

    public T load(Object... keys) {
        return CacheUtils.load(cache, CacheUtils.getKey(keys));
    }

    public T put(T value, Object... keys) {
        CacheUtils.put(cache, CacheUtils.getKey(keys), value, null);
        return value;
    }

    public boolean exist(Object... keys) {
        return load(keys) != null;
    }

    public void clear(Object... keys) {
        cache.remove(CacheUtils.getKey(keys));
    }

    public void clearAll() {
        cache.removeAll();
    }
}
