package kd.bos.entity.operate;

/**
 * Where an operation definition comes from.
 */
public enum OpDefinitionSource {
    /** a resource file of an extension package */
    XML,
    /** the database extension tables */
    DM_EXT
}
