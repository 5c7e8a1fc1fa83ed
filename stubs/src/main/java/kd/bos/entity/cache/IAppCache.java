// Stand-in for the platform's app cache.
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, String value);

    String get(String key);
}
