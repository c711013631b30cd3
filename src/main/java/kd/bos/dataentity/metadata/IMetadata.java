package kd.bos.dataentity.metadata;

/**
 * Any piece of entity metadata.
 */
public interface IMetadata {
    String getName();
}
