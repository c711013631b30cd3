package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.FieldDefValue;

/**
 * Resolves the default value of a field for one row of a data entity.
 */
public class DefaultValueCalculator {

    // The plain defaults resolved here do not depend on the row, so nothing of it is kept.
    public DefaultValueCalculator(IDataModel model, DynamicObject dataEntity, int rowIndex) {
    }

    /**
     * A blank default means none; any other is the value as configured.
     */
    public Object getValue(IDataEntityProperty property, Object defValue) {
        return StringUtils.isBlank(defValue) ? null : defValue;
    }

    public Object getValue2(IDataModel model, DynamicObject dataEntity, IDataEntityProperty property, FieldDefValue defValue2) {
        return getValue(property, defValue2.getDefValue());
    }
}
