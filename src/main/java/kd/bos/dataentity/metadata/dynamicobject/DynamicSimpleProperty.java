/*
 * A dynamic property holding a plain value and a primary-key flag; the type's getPrimaryKey
 * returns the first property in list order whose flag is set, so with two flagged only the earlier
 * is found.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private boolean primaryKey;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        setName(name);
        setPropertyType(propertyType);
    }

    @Override
    @SimplePropertyAttribute(name = "PrimaryKey")
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
