package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The data model of a form, handed in by the caller.
 */
public interface IDataModel {

    MainEntityType getDataEntityType();

    /** Starts a batch of changes the view is told about only at endInit. */
    void beginInit();

    void endInit();

    int getEntryCurrentRowIndex(String entryKey);

    EntryPageInfo getEntryPageInfo(String entryKey);

    <T> T getService(Class<T> serviceClass);

    Object getContextVariable(String name);

    /** The value of a field: the header's, or the current row's for an entry field. */
    Object getValue(String key);

    void setValue(IDataEntityProperty property, DynamicObject dataEntity, Object value);

    /** Loads the records of a referenced type by primary key, keyed by primary key. */
    Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] pkValues);

    /** Loads the records of a referenced type that pass every filter, keyed by primary key. */
    Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, List<QFilter> filters);
}
