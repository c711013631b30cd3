/*
 * Reads and writes one property of a plain Java object by reflection on its getter and setter. A
 * DataEntityType adds the property and then calls setParent, which fixes its owner and ordinal.
 * The get, set and load calls all end in invoke, which unwraps exceptions thrown inside the
 * accessor.
 */
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of a described class, read and written through its getter and setter.
 */
public abstract class DataEntityProperty implements IDataEntityProperty, Cloneable {
    private final String name;
    private final String alias;
    private final Method getter;
    private final Method setter;
    private IDataEntityType parent;
    private int ordinal;

    protected DataEntityProperty(String name, String alias, Method getter, Method setter) {
        this.name = name;
        this.alias = alias;
        this.getter = getter;
        this.setter = setter;
    }

    /**
     * Package-private; DataEntityType.addProperty passes the property's index in its list, so the
     * third property added gets ordinal 2.
     */
    void setParent(IDataEntityType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public Method getGetter() {
        return getter;
    }

    public Method getSetter() {
        return setter;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public Class<?> getPropertyType() {
        // Derived from the getter, so the getter must not be null even when the setter is.
        return getter.getReturnType();
    }

    @Override
    public boolean isDbIgnore() {
        return alias == null || alias.isEmpty();
    }

    @Override
    public Object getValue(Object dataEntity) {
        return getValueFast(dataEntity);
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return invoke(getter, dataEntity);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        setValueFast(dataEntity, value);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        // A null setter makes the property read-only: writes, including loadValue, are dropped
        // without an error.
        if (setter != null) {
            invoke(setter, dataEntity, value);
        }
    }

    @Override
    public void loadValue(Object dataEntity, Object value) {
        setValueFast(dataEntity, value);
    }

    /**
     * An unchecked exception thrown by the accessor itself comes out unwrapped; any other cause,
     * and access failures, are wrapped in IllegalStateException.
     */
    protected static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected DataEntityProperty clone() {
        try {
            // Shallow copy: the copy shares the getter, setter and parent until setParent is
            // called on it again, as DataEntityType.clone does.
            return (DataEntityProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
