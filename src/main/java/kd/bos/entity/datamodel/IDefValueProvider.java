package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldDefValue;

/**
 * Supplies the default values of fields in place of their own settings.
 */
public interface IDefValueProvider {

    Object getDefValue(IDataEntityProperty property);

    FieldDefValue getDefValue2(IDataEntityProperty property);
}
