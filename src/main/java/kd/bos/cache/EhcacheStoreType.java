package kd.bos.cache;

/**
 * Where a local cache keeps its entries: on the heap only, or on disk behind a small heap tier.
 */
public enum EhcacheStoreType {
    Heap, Disk
}
