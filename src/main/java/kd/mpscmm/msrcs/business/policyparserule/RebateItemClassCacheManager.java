/*
 * Process-wide static map from a string key to a string array, shared by every caller of getList
 * and addList.
 */
package kd.mpscmm.msrcs.business.policyparserule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 物料分类 --> 物料id 缓存
 */
public class RebateItemClassCacheManager {

    /**
     * ConcurrentHashMap rejects null keys and values, so addList with either one null, or getList
     * with a null key, throws NullPointerException.
     */
    private static final Map<String, String[]> CACHE = new ConcurrentHashMap<>();

    private RebateItemClassCacheManager() {
    }

    /**
     * Null when the key is not cached.
     */
    public static String[] getList(String key) {
        return CACHE.get(key);
    }

    public static void addList(String key, String[] values) {
        // A later add for the same key replaces the earlier array; the array reference is stored
        // as given.
        CACHE.put(key, values);
    }
}
