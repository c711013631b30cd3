package kd.bos.entity.property;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * A basedata field whose entity is chosen by the item class type field it names.
 */
public class ItemClassProp extends BasedataProp {
    private String typePropName;

    @SimplePropertyAttribute(name = "TypePropName")
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
