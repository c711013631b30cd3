package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * An entry: a collection of rows of its entry type.
 */
public class EntryProp extends DynamicCollectionProperty {
}
