/*
 * Describes a property whose value is a DynamicObjectCollection of objects of the item type,
 * created on first read so a read does not return null. DynamicLocaleProperty swaps in a different
 * collection through createCollection.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property whose value is a list of objects of its item type.
 */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private IDataEntityType itemType;

    public DynamicCollectionProperty() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        this();
        setName(name);
        this.itemType = itemType;
    }

    @Override
    @ComplexPropertyAttribute(name = "ItemType")
    public IDataEntityType getItemType() {
        return itemType;
    }

    public void setItemType(IDataEntityType itemType) {
        this.itemType = itemType;
    }

    /**
     * The item type must be a DynamicObjectType here, or the cast throws ClassCastException when a
     * collection is created.
     */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return (DynamicObjectType) itemType;
    }

    /**
     * An unset collection reads as a new empty one, kept in the object.
     */
    @Override
    public Object getValueFast(Object dataEntity) {
        // A read can write: the new collection is stored back so the next read returns the same
        // instance, with the object as its parent.
        Object value = super.getValueFast(dataEntity);
        if (value == null) {
            value = createCollection(dataEntity);
            super.setValueFast(dataEntity, value);
        }
        return value;
    }

    protected DynamicObjectCollection createCollection(Object parent) {
        return new DynamicObjectCollection(getDynamicCollectionItemPropertyType(), parent);
    }
}
