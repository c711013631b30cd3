package kd.bos.entity.property;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A reference to a bill. The object is not a column; its ref id property is.
 */
public class RefBillProp extends DynamicComplexProperty {
    private String billEntityId;
    private IDataEntityProperty refIdProp;

    public RefBillProp() {
        setDbIgnore(true);
    }

    @SimplePropertyAttribute(name = "BillEntityId")
    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    public IDataEntityProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    /**
     * A String key gives a VarcharProp id column, any other a LongProp.
     */
    public DynamicSimpleProperty createRefIDProp() {
        ISimpleProperty primaryKey = getComplexType().getPrimaryKey();
        if (primaryKey != null && primaryKey.getPropertyType() == String.class) {
            return new VarcharProp(true);
        }
        return new LongProp(true);
    }
}
