/*
 * Keeps parsed entity metadata and related runtime settings in a process-local memory cache. The
 * cache is split into regions per account and per shared-metadata area of the entity, or merged
 * into one "metadata" region when meta.localcache.mergeregion is true. Every getter and putter
 * builds its key through makeCacheKey from the current app group, the entity number and a
 * RuntimeMetaType value, so a lookup only sees entries stored under the same app group. The remove
 * methods evict all key kinds of one entity together, then the matching disk cache entries.
 */
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.entity.property.org.OrgRelationConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sharemeta.ShareMetaUtil;

class EntityMetadataLocalCache {
	private EntityMetadataLocalCache() {
	}

	private static final Log logger = LogFactory.getLog(EntityMetadataLocalCache.class);

	/**
	 * Shared by every region this class creates, so all regions get the same timeout, item limit
	 * and expiry mode.
	 */
	private static final CacheConfigInfo info;
	private static final Object OBJECT = new Object();
	private static final String LOCALCACHE_MAXITEMSIZE = "meta.localcache.entity.maxitemsize";
	private static final String LOCALCACHE_TIMEOUT = "meta.localcache.entity.timeout";
	/**
	 * The initializer below overwrites this with Boolean.getBoolean, so it is false unless the
	 * system property is set to "true".
	 */
	private static boolean mergeRegion = true;
	
	static {
		// Defaults are used when the system properties are absent or blank.
		int maxItemSize = 200000;
		int timeout = 43200;
		String itemSizeStr = System.getProperty(LOCALCACHE_MAXITEMSIZE);
		if (StringUtils.isNotBlank(itemSizeStr)) {
			// A non-numeric property value makes parseInt throw, which fails class initialization.
			maxItemSize = Integer.parseInt(itemSizeStr);
		}
		String timeoutStr = System.getProperty(LOCALCACHE_TIMEOUT);
		if (StringUtils.isNotBlank(timeoutStr)) {
			timeout = Integer.parseInt(timeoutStr);
		}
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		boolean isTimeToLive = Boolean.getBoolean("meta.localcache.entity.istimetolive");

		info = new CacheConfigInfo();
		info.setTimeout(timeout);
		info.setMaxItemSize(maxItemSize);
		info.setTimeToLive(isTimeToLive);
		mergeRegion = Boolean.getBoolean("meta.localcache.mergeregion");
	}

	/**
	 * When regions are merged, the caller's region is ignored, and makeCacheKey puts the
	 * account/share region into each key instead so entries still stay apart.
	 */
	static LocalMemoryCache getOrCreateLocalCache(CacheConfigInfo info, String cacheRegion) {
		if(mergeRegion) {
			cacheRegion = "metadata";
		}
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
				cacheRegion, "EntityMetadata", info);
	}

	/**
	 * A blank entity number keeps the plain account region, which getAppInfo and putAppInfo rely
	 * on by passing "".
	 */
	private static LocalMemoryCache getLocalCache(String entitynumber) {
		String region = CacheKeyUtil.getAcctId();
		if (StringUtils.isNotBlank(entitynumber)) {
			region = ShareMetaUtil.getLocalCacheRegion(region, entitynumber);
		}
		return getOrCreateLocalCache(info, region);
	}

	/**
	 * Stores one filter value in a per-form map held as a single cache entry, creating that map on
	 * first use.
	 */
	public static void cacheBaseDataFieldFilterMeta(String formId, String key, Object value) {
		ConcurrentHashMap<String, Object> concurrentHashMap =  (ConcurrentHashMap<String, Object>) getLocalCache(formId).get(getBaseDataFieldFilterRegionKey(formId));
		if(concurrentHashMap == null) {
			// Double-checked creation under the shared lock, so that two threads creating the
			// first map for a form do not replace each other's map.
			synchronized (OBJECT) {
				concurrentHashMap = (ConcurrentHashMap<String, Object>) getLocalCache(formId).get(getBaseDataFieldFilterRegionKey(formId));
				if (concurrentHashMap == null) {
					concurrentHashMap = new ConcurrentHashMap<>();
					getLocalCache(formId).put(getBaseDataFieldFilterRegionKey(formId), concurrentHashMap);
				}
			}
		}
		// Inner keys are lowercased, so lookups are case-insensitive, and a null key throws.
		concurrentHashMap.put(key.toLowerCase(),value);
		// The map is put again after the write, so the cache entry for the form is stored anew on
		// each call.
		getLocalCache(formId).put(getBaseDataFieldFilterRegionKey(formId), concurrentHashMap);
	}
	public static <T> T getBaseDataFieldFilterMeta(String formId, String key) {

		ConcurrentHashMap<String, Object> concurrentHashMap =  (ConcurrentHashMap<String, Object>) getLocalCache(formId).get(getBaseDataFieldFilterRegionKey(formId));
		// With no map cached, a fresh empty map is used and not stored, so the call returns null.
		if(concurrentHashMap == null) {
			synchronized (OBJECT) {
				concurrentHashMap = new ConcurrentHashMap<>();
			}
		}
		return (T) concurrentHashMap.get(key.toLowerCase());
	}

	/**
	 * 获取实体元数据，数据实体类型, 如单据，动态表单，基础资料，枚举等
	 */
	public static MainEntityType getDataEntityType(String entitynumber) {
		String key = makeCacheKey(RuntimeMetaType.Entity, entitynumber);
		MainEntityType dt = (MainEntityType) getLocalCache(entitynumber).get(key);

		// On a memory miss with the disk flag on, falls back to the per-thread cache that
		// putDataEntityType also fills.
		if (dt == null && EntityMetadataLocalDiskCache.getLocalDiskCacheEnabled()) {
			return (MainEntityType) EntityMetadataLocalDiskCache.getThreadCache(key);
		}
		return dt;
	}

	/**
	 * 更新实体元数据
	 * 如果传入的实体对象MainEntityType是BasedataEntityType，会自行判断是否创建映射关系的哈希值再存入对象中
	 */
	public static void putDataEntityType(MainEntityType dt) {
		String key = makeCacheKey(RuntimeMetaType.Entity, dt.getName());
		// The hash of referenced properties is built before the object is shared through the
		// cache.
		if(dt instanceof BasedataEntityType){
			((BasedataEntityType)dt).createRefPropsHashValue(false);
		}
		getLocalCache(dt.getName()).put(key, dt);

		if (EntityMetadataLocalDiskCache.getLocalDiskCacheEnabled()) {
			EntityMetadataLocalDiskCache.putThreadCache(key, dt);
		}
	}

	public static RefEntityType getRefDataEntityType(String entitynumber) {
		// The ".ref" suffix keeps the reference type apart from the full entity type under the
		// same Entity type key.
		String key = makeCacheKey(RuntimeMetaType.Entity, entitynumber + ".ref");
		RefEntityType dt = (RefEntityType) getLocalCache(entitynumber).get(key);

		if (dt == null && EntityMetadataLocalDiskCache.getLocalDiskCacheEnabled()) {
			return (RefEntityType) EntityMetadataLocalDiskCache.getThreadCache(key);
		}

		return dt;
	}

	public static void putRefDataEntityType(RefEntityType dt) {
		String key = makeCacheKey(RuntimeMetaType.Entity, dt.getName() + ".ref");
		getLocalCache(dt.getName()).put(key, dt);

		if (EntityMetadataLocalDiskCache.getLocalDiskCacheEnabled()) {
			EntityMetadataLocalDiskCache.putThreadCache(key, dt);
		}
	}
	

	/**
	 * Unlike the ".ref" variant, this kind is never mirrored into the thread cache.
	 */
	static RefEntityType getNoFillRefDataEntityType(String entitynumber) {
		String key = makeCacheKey(RuntimeMetaType.Entity, entitynumber + ".nofillref");
		return (RefEntityType) getLocalCache(entitynumber).get(key);
	}
	
	static void putNoFillRefDataEntityType(RefEntityType dt) {
		String key = makeCacheKey(RuntimeMetaType.Entity, dt.getName() + ".nofillref");
		getLocalCache(dt.getName()).put(key, dt);
	}
	
	static void clearNoFillRefDataEntityType(String entitynumber) {
		String key = makeCacheKey(RuntimeMetaType.Entity, entitynumber + ".nofillref");
		// Stores the Empty marker rather than removing, so later reads return that marker instead
		// of null.
		getLocalCache(entitynumber).put(key, RefEntityType.Empty);
	}

	public static void remove(String entitynumber) {
		// The keys of the current app group, under which the put methods store.
		remove(AppGroupUtils.getCurrentAppGroup(), entitynumber);
		// Id-keyed table definitions cannot be traced back to one entity, so the whole region is
		// cleared on each removal.
		getTableDefineCache().clear();
	}

	private static LocalMemoryCache getTableDefineCache() {
		// For example, account id "1001" gives region "1001_bos.tabledefinebyid", unless
		// mergeRegion turns it into "metadata".
		String region = String.format("%s_bos.tabledefinebyid", CacheKeyUtil.getAcctId());
		return getOrCreateLocalCache(info, region);
	}

	/**
	 * Builds keys with the given app group rather than the current one, so callers can evict
	 * entries of any group.
	 */
	static void remove(String appGroup, String entitynumber) {
		LocalMemoryCache localCache = getLocalCache(entitynumber);
		String key = null;
		// One key per RuntimeMetaType value, removed in a single call.
		String[] keys = new String[RuntimeMetaType.values().length];
		int i = 0;
		for (RuntimeMetaType type : RuntimeMetaType.values()) {
			key = makeCacheKey(appGroup, type, entitynumber);
			keys[i] = key;
			i++;
		}
		localCache.remove(keys);
		// The ".ref" and ".nofillref" entries use suffixed entity numbers and are not covered by
		// the loop above.
		key = makeCacheKey(appGroup, RuntimeMetaType.Entity, entitynumber + ".ref");
		localCache.remove(key);
		key = makeCacheKey(appGroup, RuntimeMetaType.Entity, entitynumber + ".nofillref");
		localCache.remove(key);
		//清理数据权限basedata字段filter缓存
		getLocalCache(entitynumber).remove(getBaseDataFieldFilterRegionKey(appGroup, entitynumber));

		StringBuilder sb = new StringBuilder();
		// The stack dump is only built and logged when the entitymeta.localcache.remove.printstack
		// property is "true".
		if (Boolean.getBoolean("entitymeta.localcache.remove.printstack")) {
			StackTraceElement[] stes = Thread.currentThread().getStackTrace();
			// Caps the dump at 50 frames and starts from index 1, which skips the getStackTrace
			// frame itself, so at most 49 frames are logged.
			int size = stes.length > 50 ? 50 : stes.length;
			for (int j = 1; j < size; j++) {
				sb.append("\tat ").append(stes[j]);
			}
			logger.info("元数据{}被移除缓存。EntityMetaLocalCache remove stack:\n{}", entitynumber, sb);
		}

		// The disk cache eviction returns at once when the disk cache is disabled.
		EntityMetadataLocalDiskCache.remove(appGroup, entitynumber);
	}

	/**
	 * Table definitions of one entity are kept as a map keyed by lowercased entity key, where a
	 * null key maps to "".
	 */
	public static TableDefine getTableDefine(String entityNumber, String entityKey) {
		String key = makeCacheKey(RuntimeMetaType.TableDefine, entityNumber);
		@SuppressWarnings("unchecked")
		Map<String, TableDefine> cache = (Map<String, TableDefine>) getLocalCache(entityNumber).get(key);
		if (cache == null) {
			return null;
		} else {
			return cache.get(entityKey == null ? "" : entityKey.toLowerCase());
		}
	}

	public static void putTableDefine(String entityNumber, String entityKey, TableDefine tableDefine) {
		String key = makeCacheKey(RuntimeMetaType.TableDefine, entityNumber);
		@SuppressWarnings("unchecked")
		Map<String, TableDefine> cache = (Map<String, TableDefine>) getLocalCache(entityNumber).get(key);
		// Same double-checked creation as for the filter map, so concurrent first puts share one
		// map.
		if (cache == null) {
			synchronized (OBJECT) {
				cache = (Map<String, TableDefine>) getLocalCache(entityNumber).get(key);
				if (cache == null) {
					cache = new ConcurrentHashMap<String, TableDefine>();
					getLocalCache(entityNumber).put(key, cache);
				}
			}
		}
		cache.put(entityKey == null ? "" : entityKey.toLowerCase(), tableDefine);
	}

	/**
	 * A null id becomes the key part "null" through String.valueOf.
	 */
	public static TableDefine getTableDefine(Long tableId) {
		String key = makeCacheKey(RuntimeMetaType.TableDefine, String.valueOf(tableId));
		return (TableDefine) getTableDefineCache().get(key);
	}

	public static void putTableDefine(Long tableId, TableDefine tableDefine) {
		String key = makeCacheKey(RuntimeMetaType.TableDefine, String.valueOf(tableId));
		getTableDefineCache().put(key, tableDefine);
	}

	public static LinkSetElement getLinkSet(String entityNumber) {
		String key = makeCacheKey(RuntimeMetaType.LinkSet, entityNumber);
		return (LinkSetElement) getLocalCache(entityNumber).get(key);
	}
	public static CtLinkSetElement getCtLinkSet(String entityNumber) {
		String key = makeCacheKey(RuntimeMetaType.CtLinkSet, entityNumber);
		return (CtLinkSetElement) getLocalCache(entityNumber).get(key);
	}

	public static void putLinkSet(String entityNumber, LinkSetElement linkSet) {
		String key = makeCacheKey(RuntimeMetaType.LinkSet, entityNumber);
		getLocalCache(entityNumber).put(key, linkSet);
	}
	public static void putCtLinkSet(String entityNumber, CtLinkSetElement ctLinkSet) {
		String key = makeCacheKey(RuntimeMetaType.CtLinkSet, entityNumber);
		getLocalCache(entityNumber).put(key, ctLinkSet);
	}

	/**
	 * Returns null both when the entity has no operation map yet and when the operation key is
	 * absent from it.
	 */
	public static Map<String, Object> getDataEntityOperate(String entityNumber, String operKey) {
		String key = makeCacheKey(RuntimeMetaType.Operate, entityNumber);
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Object>> cache = (Map<String, Map<String, Object>>) getLocalCache(entityNumber).get(key);
		if (cache == null) {
			return null;
		} else {
			return cache.get(operKey == null ? "" : operKey.toLowerCase());
		}
	}

	public static void putDataEntityOperate(String entityNumber, String operKey, Map<String, Object> operate) {
		String key = makeCacheKey(RuntimeMetaType.Operate, entityNumber);
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Object>> cache = (Map<String, Map<String, Object>>) getLocalCache(entityNumber).get(key);
		// The map is created and stored without taking the lock.
		if (cache == null) {
			cache = new ConcurrentHashMap<String, Map<String, Object>>();
			getLocalCache(entityNumber).put(key, cache);
		}
		cache.put(operKey == null ? "" : operKey.toLowerCase(), operate);
	}

	public static AppInfo getAppInfo(String appId) {
		String key = makeCacheKey(RuntimeMetaType.App, appId);
		// Application info is not tied to an entity, so it lives in the account-level region.
		return (AppInfo) getLocalCache("").get(key);
	}

	public static void putAppInfo(String appId, AppInfo appInfo) {
		String key = makeCacheKey(RuntimeMetaType.App, appId);
		getLocalCache("").put(key, appInfo);
	}

	public static PermissionControlType getPermissionControlType(String entityNumber) {
		String key = makeCacheKey(RuntimeMetaType.PermissionControlType, entityNumber);
		return (PermissionControlType) getLocalCache(entityNumber).get(key);
	}

	public static void putPermissionControlType(String entityNumber, PermissionControlType permissionControlType) {
		String key = makeCacheKey(RuntimeMetaType.PermissionControlType, entityNumber);
		getLocalCache(entityNumber).put(key, permissionControlType);
	}

	public static Set<String> getPermissionItems(String entityNumber) {
		String key = makeCacheKey(RuntimeMetaType.PermissionItems, entityNumber);
		return (Set<String>) getLocalCache(entityNumber).get(key);
	}

	public static void putPermissionItems(String entityNumber, Set<String> permItems) {
		String key = makeCacheKey(RuntimeMetaType.PermissionItems, entityNumber);
		getLocalCache(entityNumber).put(key, permItems);
	}

	public static Map<String, List<Map<String, Object>>> getNetCtrlOperate(String entityNumber) {
		String key = makeCacheKey(RuntimeMetaType.NetCtrlOperate, entityNumber);
		return (Map<String, List<Map<String, Object>>>) getLocalCache(entityNumber).get(key);
	}

	public static void putNetCtrlOperate(String entityNumber, Map<String, List<Map<String, Object>>> netCtrls) {
		String key = makeCacheKey(RuntimeMetaType.NetCtrlOperate, entityNumber);
		getLocalCache(entityNumber).put(key, netCtrls);
	}
	
	public static Map<String, OrgRelationConfig> getPrincipalRelation(String entityNumber) {
		String key = makeCacheKey(RuntimeMetaType.PrincipalRelation, entityNumber);
		return (Map<String, OrgRelationConfig>) getLocalCache(entityNumber).get(key);
	}

	public static void putPrincipalRelation(String entityNumber, Map<String, OrgRelationConfig> principalRelation) {
		String key = makeCacheKey(RuntimeMetaType.PrincipalRelation, entityNumber);
		getLocalCache(entityNumber).put(key, principalRelation);
	}

	public static String getBizAppNumber(String entityNumber) {
		String key = makeCacheKey(RuntimeMetaType.BizAppNumber, entityNumber);
		return (String) getLocalCache(entityNumber).get(key);
	}

	public static void putBizAppNumber(String entityNumber, String bizAppNumber) {
		String key = makeCacheKey(RuntimeMetaType.BizAppNumber, entityNumber);
		getLocalCache(entityNumber).put(key, bizAppNumber);
	}

	/**
	 * The filter map of one form is stored under the BaseDataFieldFilter key of that form.
	 */
	private static String getBaseDataFieldFilterRegionKey(String formId) {
		return makeCacheKey(RuntimeMetaType.BaseDataFieldFilter, formId);
	}

	/**
	 * Variant with an explicit app group, used by remove so it matches the group being evicted.
	 */
	private static String getBaseDataFieldFilterRegionKey(String appGroup, String formId) {
		return makeCacheKey(appGroup, RuntimeMetaType.BaseDataFieldFilter, formId);
	}

	public static Map<String, List<String>> getLockFields(String formId) {
		String key = makeCacheKey(RuntimeMetaType.lockFields, formId);
		return (Map<String, List<String>>) getLocalCache(formId).get(key);
	}

	public static void putLockFields(String formId, Map<String, List<String>> lockFields) {
		String key = makeCacheKey(RuntimeMetaType.lockFields, formId);
		getLocalCache(formId).put(key, lockFields);
	}

	/**
	 * Binds the key to the app group of the current context.
	 */
	private static String makeCacheKey(RuntimeMetaType type, String entitynumber) {
		String appGroup = AppGroupUtils.getCurrentAppGroup();
		return makeCacheKey(appGroup, type, entitynumber);
	}

	/**
	 * Example with mergeRegion false, app group "gray1" and number "BD_Unit": the result is
	 * "gray1.bd_unit." followed by the type's value, all lowercased; with "defaultGroup" or a
	 * blank group the "gray1." part is left out.
	 */
	static String makeCacheKey(String appGroup, RuntimeMetaType type, String entitynumber) {
		String cacheKey = "";
		// With merged regions the account/share region becomes the key prefix, since every entry
		// shares the single "metadata" region.
		if(mergeRegion) {
			cacheKey = ShareMetaUtil.getLocalCacheRegion(CacheKeyUtil.getAcctId(), entitynumber) + ".";
		}
		if (StringUtils.isNotBlank(appGroup) && !"defaultGroup".equals(appGroup)) {
			cacheKey += appGroup + ".";
		}
		cacheKey += entitynumber + "." + type.getValue();
		// Lowercasing makes entity numbers differing only in case share one entry.
		return cacheKey.toLowerCase();
	}
}
