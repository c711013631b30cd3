package kd.bos.entity.property.org;

/**
 * An organization relation of an entity, cached by EntityMetadataLocalCache.
 */
public class OrgRelationConfig {
}
