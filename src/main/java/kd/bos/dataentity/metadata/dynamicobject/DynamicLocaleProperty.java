/*
 * Differs from its parent only in creating a LocaleDynamicObjectCollection on first read;
 * DynamicObjectType.getLocaleProperty finds the property by this class.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;

/**
 * The collection of an object's per-language rows.
 */
public class DynamicLocaleProperty extends DynamicCollectionProperty {

    @Override
    protected DynamicObjectCollection createCollection(Object parent) {
        return new LocaleDynamicObjectCollection(getDynamicCollectionItemPropertyType(), parent);
    }
}
