package kd.bos.entity;

/**
 * A referenced entity type, cut to the properties a reference uses.
 */
public class RefEntityType extends EntityType {
    public static final RefEntityType Empty = new RefEntityType();
}
