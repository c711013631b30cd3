/*
 * A collection property of a class-based ORM description, reached through getter and setter
 * methods. The item type is either set explicitly or looked up from the item class. Writing a
 * value uses the setter when there is one; otherwise the list from the getter is changed in place.
 */
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public class CollectionProperty extends DataEntityProperty implements ICollectionProperty {
    private final Class<?> itemClass;
    private IDataEntityType itemType;

    public CollectionProperty(String name, Class<?> itemClass, Method getter, Method setter) {
        // The collection has an empty alias.
        super(name, "", getter, setter);
        this.itemClass = itemClass;
    }

    public Class<?> getItemClass() {
        return itemClass;
    }

    @Override
    public IDataEntityType getItemType() {
        // An item type set explicitly takes precedence; otherwise OrmUtils resolves it from
        // itemClass on each call.
        return itemType != null ? itemType : OrmUtils.getDataEntityType(itemClass);
    }

    public void setItemType(IDataEntityType itemType) {
        this.itemType = itemType;
    }

    /**
     * Without a setter the getter's list is cleared and refilled.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void setValueFast(Object dataEntity, Object value) {
        if (getSetter() != null) {
            super.setValueFast(dataEntity, value);
            return;
        }
        List list = (List) getValueFast(dataEntity);
        // Passing the same list leaves it untouched; passing null empties it; if the getter
        // returns null, nothing is written.
        if (list != null && list != value) {
            list.clear();
            if (value != null) {
                list.addAll((Collection) value);
            }
        }
    }
}
