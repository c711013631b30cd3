package kd.bos.entity.property;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.MainEntityType;

/**
 * A flex field: its values have the flex data type, and it is controlled by the basedata field
 * named by its base property key.
 */
public class FlexProp extends BasedataProp {
    private String basePropertyKey;
    private MainEntityType flexDataType;

    @SimplePropertyAttribute(name = "BasePropertyKey")
    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }

    @ComplexPropertyAttribute(name = "FlexDataType")
    public MainEntityType getFlexDataType() {
        return flexDataType;
    }

    public void setFlexDataType(MainEntityType flexDataType) {
        this.flexDataType = flexDataType;
    }
}
