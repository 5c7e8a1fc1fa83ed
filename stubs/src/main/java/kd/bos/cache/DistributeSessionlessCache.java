// Stand-in for the platform's distributed cache without session: one in-process map of texts.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
