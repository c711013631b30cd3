package kd.bos.entity.botp.runtime;

/**
 * A table of an entity at runtime, cached by EntityMetadataLocalCache.
 */
public class TableDefine {
}
