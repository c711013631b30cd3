/*
 * Describes a property whose value is one DynamicObject of the complex type, which is set from
 * outside after construction rather than derived from the value.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property whose value is an object of another type. The type is resolved at initialization.
 */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private IDataEntityType complexType;
    private String refIdPropName;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    @Override
    public IDataEntityType getComplexType() {
        return complexType;
    }

    /**
     * The data entity is ignored, so every object gets the same type.
     */
    public IDataEntityType getComplexType(Object dataEntity) {
        return getComplexType();
    }

    public void setComplexType(IDataEntityType complexType) {
        this.complexType = complexType;
    }

    /**
     * Throws ClassCastException if the complex type is not a DynamicObjectType.
     */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return (DynamicObjectType) getComplexType();
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
