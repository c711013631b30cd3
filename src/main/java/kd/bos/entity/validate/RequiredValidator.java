package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Fails every data entity whose value of the property the comparator finds empty. The message
 * names the field by its display name, or by its key when that is blank.
 */
public class RequiredValidator extends AbstractValidator {

    private final DynamicProperty property;
    private final String fieldKey;
    private final String fieldName;
    private final IValueComparator comparator;

    public RequiredValidator(DynamicProperty property, String fieldKey, String fieldName, IValueComparator comparator) {
        this.property = property;
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.comparator = comparator;
    }

    @Override
    public List<String> validate(DynamicObject... dataEntities) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            if (comparator.compareValue(property.getValueFast(dataEntity))) {
                errors.add(String.format(ResManager.loadKDString("请填写“%s”。", "RequiredValidator_0", "bos-entity-metadata"),
                        StringUtils.isBlank(fieldName) ? fieldKey : fieldName));
            }
        }
        return errors;
    }
}
