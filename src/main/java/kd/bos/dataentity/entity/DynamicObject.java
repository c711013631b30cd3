/*
 * A data object whose shape comes from a DynamicObjectType. Reads and writes by name look up the
 * property on the type and let it move the value; the property's ordinal indexes into the
 * DataStorage. The typed getters convert whatever get returns. The storage can be swapped or
 * shallow-copied, and it grows when a property's ordinal lies past its end.
 */
package kd.bos.dataentity.entity;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An object of a dynamic type. Values are kept in a storage array indexed by property ordinal.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private DataStorage storage;
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        // Sized to the property count at creation; properties added to the type later are handled
        // by DataStorage growing.
        this.storage = new DataStorage(type.getProperties().size());
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /**
     * An unknown name throws IllegalArgumentException rather than returning null.
     */
    private IDataEntityProperty property(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return property;
    }

    public Object get(String name) {
        return property(name).getValue(this);
    }

    public Object get(IDataEntityProperty property) {
        return property.getValue(this);
    }

    public void set(String name, Object value) {
        property(name).setValue(this, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        property.setValue(this, value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        // A Boolean is returned as is; otherwise the text "1" or "true" in any case gives true.
        // "0", "yes" and null give false.
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString())
            || "true".equalsIgnoreCase(value.toString()));
    }

    public long getLong(String name) {
        Object value = get(name);
        // null gives 0, a Number is narrowed with longValue, and anything else is parsed from its
        // text, so "abc" throws NumberFormatException.
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue()
            : Long.parseLong(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Object getPkValue() {
        // A type without a primary key gives null; the key is read with getValueFast.
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? null : pk.getValueFast(this);
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataStorage getDataStorage() {
        return storage;
    }

    public void setDataStorage(DataStorage storage) {
        this.storage = storage;
    }

    @Override
    public String toString() {
        // A customer object with key 1 prints as "demo_customer:1".
        return type.getName() + ":" + getPkValue();
    }

    /**
     * The values of one object; grows when its type gains properties.
     */
    public static final class DataStorage {
        private Object[] values;

        public DataStorage(int size) {
            this.values = new Object[size];
        }

        public Object getLocalValue(int ordinal) {
            // An ordinal past the array reads as null, so a property added to the type after this
            // object was made reads as unset.
            return ordinal < values.length ? values[ordinal] : null;
        }

        public void setLocalValue(int ordinal, Object value) {
            // Grows to exactly ordinal + 1 slots: writing ordinal 5 into 3 slots gives 6.
            if (ordinal >= values.length) {
                values = Arrays.copyOf(values, ordinal + 1);
            }
            values[ordinal] = value;
        }

        /**
         * A shallow copy: the values themselves are shared.
         */
        public DataStorage memberClone() {
            DataStorage copy = new DataStorage(0);
            // The array is copied, so later sets on either copy do not affect the other.
            copy.values = values.clone();
            return copy;
        }
    }
}
