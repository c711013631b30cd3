package kd.bos.entity.property;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A flex field: its values have the flex data type, and it is controlled by the basedata field
 * named by its base property key.
 */
public class FlexProp extends BasedataProp {
    private String basePropertyKey;
    private DynamicObjectType flexDataType;

    @SimplePropertyAttribute(name = "BasePropertyKey")
    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }

    public DynamicObjectType getFlexDataType() {
        return flexDataType;
    }

    public void setFlexDataType(DynamicObjectType flexDataType) {
        this.flexDataType = flexDataType;
    }
}
