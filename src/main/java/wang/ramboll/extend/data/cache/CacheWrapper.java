package wang.ramboll.extend.data.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 内存缓存: each entry expires after the time given when it was created.
 */
public class CacheWrapper {

    private final CacheOperations cacheOperations = new CacheOperations();

    public CacheOperations getCacheOperations() {
        return cacheOperations;
    }

    public static class CacheOperations {

        private final Map<String, long[]> store = new ConcurrentHashMap<>();

        /**
         * @return the count, or null when the key is missing or expired
         */
        public Object get(String key) {
            long[] entry = store.get(key);
            return entry == null || entry[1] <= System.currentTimeMillis() ? null : entry[0];
        }

        /**
         * Adds one; a missing or expired key starts at 1 and expires after timeout.
         */
        public Long increment(String key, long timeout, TimeUnit unit) {
            long now = System.currentTimeMillis();
            return store.compute(key, (k, entry) -> entry == null || entry[1] <= now
                    ? new long[]{1, now + unit.toMillis(timeout)}
                    : new long[]{entry[0] + 1, entry[1]})[0];
        }

        public void remove(String key) {
            store.remove(key);
        }
    }
}
