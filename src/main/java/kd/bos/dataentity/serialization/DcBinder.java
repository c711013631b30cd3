package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.lang.Lang;

/**
 * Maps the element (type) names of serialized data to the types they describe, and back.
 */
public abstract class DcBinder {
    private String lcId;

    /**
     * The type an element name stands for, or null when the name is not known.
     */
    public abstract IDataEntityType bindToType(String name);

    public String bindToName(IDataEntityType type) {
        return type.getName();
    }

    /**
     * The locale id of the texts read and written when locale values are not full; the request's
     * language unless set.
     */
    public String getLCId() {
        return lcId != null ? lcId : Lang.get().toString();
    }

    public void setLCId(String lcId) {
        this.lcId = lcId;
    }
}
