package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The view of a form, handed in by the caller, that redraws a field's value.
 */
public interface IUpdateView {

    /**
     * Redraws the value of property in dataEntity; rowIndex is the row in its entry (-1 on the
     * head) and parentRowIndex the row of its parent entry (-1 when none).
     */
    void updateView(IDataEntityProperty property, DynamicObject dataEntity, int rowIndex, int parentRowIndex);
}
