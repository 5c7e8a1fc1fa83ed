// Stand-in for the shared treasury framework's app cache: one in-process map per app, type and name.
package kd.tmc.fbp.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.IAppCache;

public class TmcAppCache {
    private static final Map<String, Map<String, String>> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId, String type, String name) {
        Map<String, String> cache = CACHES.computeIfAbsent(appId + "/" + type + "/" + name, k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public String get(String key) {
                return cache.get(key);
            }
        };
    }
}
