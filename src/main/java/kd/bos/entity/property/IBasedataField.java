package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A field referring to basedata of another entity type. The defaults read the referenced type.
 */
public interface IBasedataField extends IFieldHandle {

    IDataEntityType getComplexType();

    default String getBaseEntityId() {
        return getComplexType().getName();
    }

    default String getDisplayProp() {
        return "name";
    }

    default String getNumberProp() {
        return "number";
    }

    default String getOrgProp() {
        return null;
    }

    default IDataEntityProperty getDispProp() {
        return getComplexType().getProperties().get(getDisplayProp());
    }

    default boolean isShowUsed() {
        return true;
    }

    // A field without group control has nothing to keep.
    default void setGroupControl(boolean groupControl) {
    }

    default int getFeatures() {
        return 0;
    }

    default void setFeatures(int features) {
    }

    default Object getBasePropDisplayValue(Object basedataObj) {
        return ((IDataEntityProperty) this).getValueFast(basedataObj);
    }
}
