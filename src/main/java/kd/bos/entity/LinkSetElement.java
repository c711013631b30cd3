package kd.bos.entity;

/**
 * The link set of an entity, cached by EntityMetadataLocalCache.
 */
public class LinkSetElement {
}
