/*
 * Process-wide in-memory store that keeps a separate key-value map for each cache name. All three
 * methods synchronize on the class, so the inner HashMaps are only touched under that lock.
 */
package com.taldelor.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 内存缓存：按缓存名分区的键值表，线程安全
 */
public class CacheUtils {
    private static final Map<String, Map<String, Object>> caches = new HashMap<String, Map<String, Object>>();

    public static synchronized Object get(String cacheName, String key) {
        Map<String, Object> cache = caches.get(cacheName);
        return cache == null ? null : cache.get(key);
    }

    public static synchronized void put(String cacheName, String key, Object value) {
        Map<String, Object> cache = caches.get(cacheName);
        // Inner maps are created on first put and are never removed, even once emptied.
        if (cache == null) {
            cache = new HashMap<String, Object>();
            caches.put(cacheName, cache);
        }
        cache.put(key, value);
    }

    public static synchronized void remove(String cacheName, String key) {
        Map<String, Object> cache = caches.get(cacheName);
        if (cache != null) {
            cache.remove(key);
        }
    }
}
