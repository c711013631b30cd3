/*
 * Extends FieldProp with a list of base entity ids, exposed as the BaseEntityIds simple property,
 * and an item DynamicObjectType that carries no such annotation.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The field choosing, among its base entities, the entity of an item class field.
 */
public class ItemClassTypeProp extends FieldProp {
    /**
     * Starts as an empty list, but the setter stores whatever list it is given, null included, and
     * the getter hands out that same list, so a caller's edits change this prop.
     */
    private List<String> baseEntityIds = new ArrayList<>();
    private DynamicObjectType itemType;

    @SimplePropertyAttribute(name = "BaseEntityIds")
    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
