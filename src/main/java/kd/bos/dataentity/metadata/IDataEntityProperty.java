package kd.bos.dataentity.metadata;

/**
 * A property of a data entity type.
 */
public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    IDataEntityType getParent();

    int getOrdinal();

    Class<?> getPropertyType();

    boolean isDbIgnore();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);

    /**
     * Fills a value read from storage.
     */
    void loadValue(Object dataEntity, Object value);
}
