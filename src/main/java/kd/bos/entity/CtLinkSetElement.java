package kd.bos.entity;

/**
 * The CtLinkSet metadata of an entity, cached by EntityMetadataLocalCache.
 */
public class CtLinkSetElement {
}
