/*
 * Describes one field of a run-time type and reads and writes its value directly in a
 * DynamicObject's storage, using the ordinal as the slot. The ordinal starts at -1 and the parent
 * at null until an owned DataEntityPropertyCollection adds the property; the annotated getters are
 * what the type's own serialization sees. Writes go from setValue to setDTValueFast to
 * setValueFast, so a subclass can hook either level, and cloning is split into copy and afterClone
 * so a type can copy all properties before any resets.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of a dynamic type. Its value sits in the object's storage at the property's ordinal.
 */
public class DynamicProperty implements IDataEntityProperty, Cloneable {
    private String name;
    private String alias;
    /**
     * Unlike the getter/setter properties, whether the column is stored is a flag of its own, not
     * derived from the alias.
     */
    private boolean dbIgnore;
    private boolean importable = true;
    private LocaleString displayName;
    private String tableGroup;
    private Class<?> propertyType = Object.class;
    private int dbType;
    private int ordinal = -1;
    /**
     * Transient, so a Java-serialized property comes back without its parent and gets one only
     * when added to a type again.
     */
    private transient IDataEntityType parent;

    @Override
    @SimplePropertyAttribute(name = "Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    @SimplePropertyAttribute(name = "Alias")
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    @SimplePropertyAttribute(name = "DbIgnore")
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @SimplePropertyAttribute(name = "Importable")
    @DefaultValueAttribute("true")
    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    @SimplePropertyAttribute(name = "DisplayName")
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @SimplePropertyAttribute(name = "TableGroup")
    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    /**
     * The column's java.sql.Types value.
     */
    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return getValueFast(dataEntity);
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        // Casts to DynamicObject, so any other object throws ClassCastException; the value is
        // whatever the storage holds at the ordinal.
        return ((DynamicObject) dataEntity).getDataStorage().getLocalValue(ordinal);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        // Routes through setDTValueFast rather than straight to storage, so subclasses overriding
        // it also catch setValue calls.
        setDTValueFast((DynamicObject) dataEntity, value);
    }

    public void setDTValueFast(DynamicObject dataEntity, Object value) {
        setValueFast(dataEntity, value);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).getDataStorage().setLocalValue(ordinal, value);
    }

    @Override
    public void loadValue(Object dataEntity, Object value) {
        setValueFast(dataEntity, value);
    }

    @Override
    public Object clone() {
        // copy is Object.clone, so fields such as the display name and parent are shared by
        // reference until afterClone or a new owner changes them.
        DynamicProperty copy = copy();
        copy.afterClone();
        return copy;
    }

    DynamicProperty copy() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Called on the copy, to reset what it must not share with the original.
     */
    protected void afterClone() {
    }

    @Override
    public String toString() {
        return name;
    }
}
