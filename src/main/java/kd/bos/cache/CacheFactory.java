/*
 * Hands out named local caches backed by Ehcache, one per store type, region and name, from a
 * single shared factory. The first request for an alias builds the cache from the given settings.
 * Heap caches are limited by entry count. Disk caches keep a fixed heap tier in front of a disk
 * store sized in MB and serialise their values. All heap caches share one cache manager that is
 * built at construction. Disk caches share a persistent manager that is created on the first disk
 * request and torn down at JVM exit.
 */
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.ehcache.CacheManager;
import org.ehcache.CachePersistenceException;
import org.ehcache.PersistentCacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.impl.serialization.PlainJavaSerializer;

/**
 * Creates the local caches, kept by Ehcache. A region, a name and a store type give one cache.
 */
public class CacheFactory {

    private static final Log log = LogFactory.getLog(CacheFactory.class);

    // Heap entries in front of a disk store
    private static final int DISK_HEAP_ITEMS = 100;

    /**
     * The factory shared by all callers; its map and managers are shared state.
     */
    private static final CacheFactory commonFactory = new CacheFactory();

    /**
     * Keyed by the alias built in $getOrCreateLocalMemoryCache.
     */
    private final Map<String, LocalMemoryCache> caches = new ConcurrentHashMap<>();
    private final CacheManager heapManager = CacheManagerBuilder.newCacheManagerBuilder().build(true);
    /**
     * Stays null until the first disk cache is created; access goes through the synchronized
     * createCache.
     */
    private PersistentCacheManager diskManager;

    public static CacheFactory getCommonCacheFactory() {
        return commonFactory;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String name, CacheConfigInfo info) {
        return $getOrCreateLocalMemoryCache(region, name, info, EhcacheStoreType.Heap);
    }

    /**
     * The settings apply when the cache is created; later calls return that cache. Heap and disk
     * caches of one region and name are kept apart.
     */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String name, CacheConfigInfo info,
            EhcacheStoreType storeType) {
        // Region "r" and name "n" give "Heap_r_n" and "Disk_r_n", so the two store types never
        // collide.
        String alias = storeType + "_" + region + "_" + name;
        // computeIfAbsent builds a cache only for a new alias; settings passed with a known alias
        // are ignored.
        return caches.computeIfAbsent(alias, k -> createCache(k, info, storeType));
    }

    /**
     * Synchronized so that the lazy check in getDiskManager cannot build two persistent managers.
     */
    private synchronized LocalMemoryCache createCache(String alias, CacheConfigInfo info, EhcacheStoreType storeType) {
        Duration timeout = Duration.ofSeconds(info.getTimeout());
        boolean disk = storeType == EhcacheStoreType.Disk;
        // Disk caches ignore maxItemSize: their heap tier is fixed at DISK_HEAP_ITEMS and
        // maxMemSize sets the disk size. Heap caches ignore maxMemSize.
        ResourcePoolsBuilder pools = disk
                ? ResourcePoolsBuilder.heap(DISK_HEAP_ITEMS).disk(info.getMaxMemSize(), MemoryUnit.MB)
                : ResourcePoolsBuilder.heap(info.getMaxItemSize());
        CacheConfigurationBuilder<String, Object> config = CacheConfigurationBuilder
                .newCacheConfigurationBuilder(String.class, Object.class, pools)
                .withExpiry(info.isTimeToLive() ? ExpiryPolicyBuilder.timeToLiveExpiration(timeout)
                        : ExpiryPolicyBuilder.timeToIdleExpiration(timeout));
        if (!disk) {
            return new EhcacheLocalMemoryCache(heapManager.createCache(alias, config));
        }
        // Disk values pass through Java serialization, so they must be Serializable; this class's
        // loader is used to read them back.
        config = config.withValueSerializer(new PlainJavaSerializer<>(CacheFactory.class.getClassLoader()));
        return new EhcacheLocalMemoryCache(getDiskManager().createCache(alias, config));
    }

    /**
     * Disk stores live in a directory of their own under java.io.tmpdir, removed on exit.
     */
    private PersistentCacheManager getDiskManager() {
        if (diskManager == null) {
            File dir;
            try {
                dir = Files.createTempDirectory("localdiskcache").toFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            PersistentCacheManager manager = CacheManagerBuilder.newCacheManagerBuilder()
                    .with(CacheManagerBuilder.persistence(dir)).build(true);
            // At exit the manager is closed, then its persistent data is destroyed, then the
            // directory is deleted; File.delete returns false rather than throwing if files
            // remain.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                manager.close();
                try {
                    manager.destroy();
                } catch (CachePersistenceException e) {
                    log.error(e);
                }
                dir.delete();
            }));
            diskManager = manager;
        }
        return diskManager;
    }
}
