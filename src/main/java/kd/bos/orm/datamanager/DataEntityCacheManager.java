package kd.bos.orm.datamanager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps the objects of one ORM type by primary key, and the key lists found by filters, in a
 * local cache of the current account. A type is told apart by its name and table.
 */
public class DataEntityCacheManager {

    private final IDataEntityType type;

    private final String key;

    private final LocalMemoryCache cache;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
        this.key = type.getName() + "." + type.getAlias();
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(1800);
        info.setMaxItemSize(1000);
        this.cache = CacheFactory.getCommonCacheFactory()
            .$getOrCreateLocalMemoryCache(RequestContext.getOrCreate().getAccountId(), "DataEntityCacheManager", info);
    }

    /**
     * The cached objects among pks, by key; missing keys are left out.
     */
    public Map<Object, Object> get(Object[] pks) {
        Map<Object, Object> result = new HashMap<>();
        Map<Object, Object> data = getMap(".data", false);
        if (data != null) {
            for (Object pk : pks) {
                Object obj = data.get(pk);
                if (obj != null) {
                    result.put(pk, obj);
                }
            }
        }
        return result;
    }

    public void put(Object[] data) {
        Map<Object, Object> map = getMap(".data", true);
        for (Object obj : data) {
            map.put(type.getPrimaryKey().getValueFast(obj), obj);
        }
    }

    /**
     * The keys cached for the filters, or null when none are.
     */
    public Object[] getCachePks(QFilter[] filters) {
        Map<Object, Object> map = getMap(".pks", false);
        return map == null ? null : (Object[])map.get(Arrays.toString(filters));
    }

    public void putCachePks(QFilter[] filters, Object[] pks) {
        getMap(".pks", true).put(Arrays.toString(filters), pks);
    }

    /**
     * Drops the key lists of every filter of this type.
     */
    public void removeByFilterDt() {
        cache.remove(key + ".pks");
    }

    @SuppressWarnings("unchecked")
    private Map<Object, Object> getMap(String suffix, boolean create) {
        Map<Object, Object> map = (Map<Object, Object>)cache.get(key + suffix);
        if (map == null && create) {
            map = new ConcurrentHashMap<>();
            cache.put(key + suffix, map);
        }
        return map;
    }
}
