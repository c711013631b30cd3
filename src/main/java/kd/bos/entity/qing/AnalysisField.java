package kd.bos.entity.qing;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.IFieldHandle;

/**
 * A field offered for analysis; named and resolved like a filter field.
 */
public class AnalysisField extends FilterField {

    private final IDataEntityProperty[] path;
    private boolean foreignkey;

    public AnalysisField(MainEntityType entityType, IDataEntityProperty fieldProp, IDataEntityProperty refProp1,
            IDataEntityProperty refProp2, String refEntityId) {
        super(entityType, fieldProp, refProp1, refProp2, refEntityId);
        this.path = new IDataEntityProperty[] { fieldProp, refProp1, refProp2 };
    }

    /**
     * True when every field on the path is a field that supports analysis.
     */
    public boolean isAnalysis() {
        for (IDataEntityProperty prop : path) {
            if (prop != null && !(prop instanceof IFieldHandle && ((IFieldHandle) prop).isSupportQingAnalysis())) {
                return false;
            }
        }
        return true;
    }

    public boolean isForeignkey() {
        return foreignkey;
    }

    public void setForeignkey(boolean foreignkey) {
        this.foreignkey = foreignkey;
    }
}
