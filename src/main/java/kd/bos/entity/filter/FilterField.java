package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * A field offered in a filter: a field of the entity, or a property reached through it (refProp1)
 * and through that (refProp2). Its name is the dotted path, e.g. "customer.group.number", and
 * refEntityId the entity owning the last property.
 */
public class FilterField {

    private final IDataEntityProperty fieldProp;
    private final String fieldName;
    private final String refEntityId;

    public FilterField(MainEntityType entityType, IDataEntityProperty fieldProp, IDataEntityProperty refProp1,
            IDataEntityProperty refProp2, String refEntityId) {
        this.fieldProp = refProp2 != null ? refProp2 : refProp1 != null ? refProp1 : fieldProp;
        this.fieldName = fieldProp.getName() + (refProp1 == null ? "" : "." + refProp1.getName())
                + (refProp2 == null ? "" : "." + refProp2.getName());
        this.refEntityId = refEntityId;
    }

    /** The property the filter compares. */
    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }
}
