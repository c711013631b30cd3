/*
 * Describes how an entity field takes part in the field tree, default values, filters, analysis
 * and value setting. The defaults cast this to IDataEntityProperty or DynamicProperty, so an
 * implementer that is neither must override them or the casts fail at run time. applyDefaultValue
 * goes through getFieldDefaultValue2, which hands the chosen default to a DefaultValueCalculator
 * built for the entity and row; a null result leaves the field as it was.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.exception.KDBizException;

/**
 * A field of an entity. Every member but createEntityTreeNodes has a plain default for a field
 * that is a DynamicProperty holding its value directly.
 */
public interface IFieldHandle {

    List<Map<String, Object>> createEntityTreeNodes(EntityTreeNode parentEntityTreeNode, boolean isAllNode);

    /**
     * Asks for every node, whether the field has an alias or not.
     */
    default List<Map<String, Object>> createEntityTreeNodes(EntityTreeNode parentEntityTreeNode) {
        return createEntityTreeNodes(parentEntityTreeNode, true);
    }

    // A field without a setting of its own supports analysis, and the setter has nothing to keep.
    default boolean isSupportQingAnalysis() {
        return true;
    }

    default void setSupportQingAnalysis(boolean value) {
    }

    /**
     * The model is unused here; the value goes straight into the entity through the property.
     */
    default void setFieldValue(IDataModel model, Object dataEntity, Object value) {
        ((IDataEntityProperty) this).setValue(dataEntity, value);
    }

    default DynamicProperty getCompareProp() {
        return (DynamicProperty) this;
    }

    default String getDefValue() {
        return null;
    }

    default FieldDefValue getDefValue2() {
        return null;
    }

    default void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {
        // A new calculator is built on each call, bound to this model, entity and row index.
        Object value = getFieldDefaultValue2(model, dataEntity, new DefaultValueCalculator(model, dataEntity, rowIndex), this);
        if (value != null) {
            setFieldValue(model, dataEntity, value);
        }
    }

    default boolean isSysField() {
        return false;
    }

    default FilterField createFilterField(MainEntityType mainType, String refPropKey) {
        // refPropKey is unused: the field itself is the compared property and the main entity its
        // owner, so the filter name is just the field name.
        return new FilterField(mainType, (IDataEntityProperty) this, null, null, mainType.getName());
    }

    default List<FilterField> createFilterFields(MainEntityType mainType) {
        List<FilterField> fields = new ArrayList<>(1);
        // The property's own name is passed as refPropKey, giving a list of exactly one filter
        // field.
        fields.add(createFilterField(mainType, ((IDataEntityProperty) this).getName()));
        return fields;
    }

    default AnalysisField createAnalysisField(MainEntityType mainType, String refPropKey) {
        return new AnalysisField(mainType, (IDataEntityProperty) this, null, null, mainType.getName());
    }

    default List<AnalysisField> createAnalysisFields(MainEntityType mainType) {
        List<AnalysisField> fields = new ArrayList<>(1);
        AnalysisField field = createAnalysisField(mainType, ((IDataEntityProperty) this).getName());
        // A field whose AnalysisField reports no analysis gives an empty list.
        if (field.isAnalysis()) {
            fields.add(field);
        }
        return fields;
    }

    default void setFieldValueForWebApi(IDataModel model, Object dataEntity, Object value, boolean checkImportable) {
        DynamicProperty prop = (DynamicProperty) this;
        // With checkImportable false the check is skipped; otherwise a field that is not
        // importable throws KDBizException with a localized message naming it.
        if (checkImportable && !prop.isImportable()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("%s不允许导入", "IFieldHandle_0", "bos-entity-metadata"), prop.getName()));
        }
        // Unlike setFieldValue this goes through the model, and dataEntity must be a DynamicObject
        // for the cast to hold.
        model.setValue(prop, (DynamicObject) dataEntity, value);
    }

    /**
     * The field's structured default wins over its plain one; both are resolved by the calculator.
     */
    static Object getFieldDefaultValue2(IDataModel model, DynamicObject dataEntity, DefaultValueCalculator calculator,
            IFieldHandle field) {
        FieldDefValue defValue2 = field.getDefValue2();
        // A non-null structured default is used even when a plain default is also set.
        if (defValue2 != null) {
            return calculator.getValue2(model, dataEntity, (IDataEntityProperty) field, defValue2);
        }
        // Reached only when getDefValue2 is null; the plain default, which may itself be null, is
        // passed to the calculator as it is.
        return calculator.getValue((IDataEntityProperty) field, field.getDefValue());
    }
}
