/*
 * Holds metadata strings in a disk-backed local cache, turned on only by the
 * meta.localdiskcache.entity.enable system property. Keys come from
 * EntityMetadataLocalCache.makeCacheKey, so the disk and memory caches share one key scheme. It
 * also wraps the per-thread cache that the memory cache uses as its fallback.
 */
package kd.bos.entity;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.EhcacheStoreType;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.sharemeta.ShareMetaUtil;

public class EntityMetadataLocalDiskCache {
	private final static CacheConfigInfo info;
	/**
	 * Read once at class load, so changing the property later has no effect.
	 */
	private static boolean enableLocalDiskCache = false;
	private static final String LOCALDISKCACHE_MAXMEMSIZE = "meta.localdiskcache.entity.maxmemsize";
	private static final String LOCALDISKCACHE_TIMEOUT = "meta.localdiskcache.entity.timeout";
	private static int configDiskMaxMemSize = 3072;
	private static int configDiskTimeout = 43200;
	private static boolean mergeRegion = true;
	static {
		enableLocalDiskCache = Boolean.getBoolean("meta.localdiskcache.entity.enable");
		String itemSizeStr = System.getProperty(LOCALDISKCACHE_MAXMEMSIZE);
		if (StringUtils.isNotBlank(itemSizeStr)) {
			configDiskMaxMemSize = Integer.parseInt(itemSizeStr);
		}
		String timeoutStr = System.getProperty(LOCALDISKCACHE_TIMEOUT);
		if (StringUtils.isNotBlank(timeoutStr)) {
			configDiskTimeout = Integer.parseInt(timeoutStr);
		}
		mergeRegion = Boolean.getBoolean("meta.localcache.mergeregion");
		boolean isTimeToLive = Boolean.getBoolean("meta.localcache.entity.istimetolive");
		info = new CacheConfigInfo();
		info.setTimeout(configDiskTimeout);
		info.setMaxMemSize(configDiskMaxMemSize);
		info.setTimeToLive(isTimeToLive);
	}

	/**
	 * The region is worked out first, then replaced by "metadata" when mergeRegion is true,
	 * matching the memory cache layout.
	 */
	private static LocalMemoryCache getLocalDiskCache(String entitynumber) {
		String region = CacheKeyUtil.getAcctId();
		if (StringUtils.isNotBlank(entitynumber)) {
			region = ShareMetaUtil.getLocalCacheRegion(region, entitynumber);
		}
		if(mergeRegion) {
			region = "metadata";
		}
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, "EntityMetadata", info,
				EhcacheStoreType.Disk);
	}

	public static boolean getLocalDiskCacheEnabled() {
		return enableLocalDiskCache;
	}
	
	
	/**
	 * Returns null when the disk cache is disabled, without touching any cache.
	 */
	static String get(RuntimeMetaType metaType, String number) {
		if (enableLocalDiskCache) {
			String key = makeCacheKey(metaType, number);
			return (String) getLocalDiskCache(number).get(key);
		}

		return null;
	}

	static void put(RuntimeMetaType metaType, String number, String val) {
		if (enableLocalDiskCache) {
			String key = makeCacheKey(metaType, number);
			getLocalDiskCache(number).put(key, val);
		}
	}

	private static String makeCacheKey(RuntimeMetaType type, String entitynumber) {
		String appGroup = AppGroupUtils.getCurrentAppGroup();
		return EntityMetadataLocalCache.makeCacheKey(appGroup, type, entitynumber);
	}

	/**
	 * Evicts every RuntimeMetaType key and the ".ref" key of the entity; there is no ".nofillref"
	 * entry to remove here, as put never writes one.
	 */
	static void remove(String appGroup, String entitynumber) {
		if (!enableLocalDiskCache) {
			return;
		}
		LocalMemoryCache localCache = getLocalDiskCache(entitynumber);
		String key = null;
		String[] keys = new String[RuntimeMetaType.values().length];
		int i = 0;
		for (RuntimeMetaType type : RuntimeMetaType.values()) {
			key = EntityMetadataLocalCache.makeCacheKey(appGroup, type, entitynumber);
			keys[i] = key;
			i++;
		}

		localCache.remove(keys);

		key = EntityMetadataLocalCache.makeCacheKey(appGroup, RuntimeMetaType.Entity, entitynumber + ".ref");
		localCache.remove(key);
	}

	/**
	 * Entries stay in the thread cache and are not evicted by remove.
	 */
	static Object getThreadCache(String key) {
		return ThreadCache.get(key);
	}

	static void putThreadCache(String key, Object dt) {
		ThreadCache.put(key, dt);
	}
}
