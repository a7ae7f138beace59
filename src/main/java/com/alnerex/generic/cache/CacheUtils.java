/*
 * Static helpers for Ehcache: joining keys, typed reads with an unchecked cast, puts with an
 * optional time to live, and expiry lookup.
 */
package com.alnerex.generic.cache;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;

public class CacheUtils {

    public static String getKey(Object... keys) {
        // The parts are joined with "_", so (5, "a") gives "5_a".
        return StringUtils.join(keys, '_');
    }

    @SuppressWarnings("unchecked")
    public static <T> T load(Ehcache cache, Object key) {
        Element element = cache.get(key);
        return element == null ? null : (T) element.getObjectValue();
    }

    public static void put(Ehcache cache, Object key, Object value, Integer ttl) {
        Element element = new Element(key, value);
        // A null ttl leaves the cache's own expiry settings in force.
        if (ttl != null)
            element.setTimeToLive(ttl);
        cache.put(element);
    }

    public static long getExpirationTime(Ehcache cache, Object key) {
        Element element = cache.get(key);
        // Returns 0 when the key is absent.
        return element == null ? 0 : element.getExpirationTime();
    }
}
