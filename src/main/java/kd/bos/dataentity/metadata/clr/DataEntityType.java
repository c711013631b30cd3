/*
 * Describes a Java class as an ORM type: a name, table alias, route key and an ordered list of
 * getter/setter properties. Properties must go in through addProperty, because the plain
 * collection here has no owner and sets no parent or ordinal for them. createInstance builds
 * objects reflectively, and clone gives a copy whose properties point to the copy.
 */
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * The ORM description of a Java class: its annotated getters as properties.
 */
public class DataEntityType implements IDataEntityType, Cloneable {
    private final Class<?> clrType;
    private String name;
    private String alias;
    private String dbRouteKey;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DataEntityType(Class<?> clrType) {
        this.clrType = clrType;
        // The default name is the simple class name, so a nested class OrderEntry is named
        // OrderEntry without its outer class.
        this.name = clrType.getSimpleName();
    }

    public Class<?> getClrType() {
        return clrType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DataEntityProperty property) {
        property.setParent(this, properties.size());
        properties.add(property);
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return properties.getPrimaryKey();
    }

    @Override
    public Object createInstance() {
        try {
            // Needs an accessible no-argument constructor; a missing one ends in
            // IllegalStateException naming the class.
            return clrType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clrType.getName(), e);
        }
    }

    /**
     * A copy with its own cloned properties, so its alias and item types can change alone.
     */
    @Override
    public DataEntityType clone() {
        try {
            // super.clone leaves the copy sharing the property list, so it gets a fresh one;
            // addProperty then gives each cloned property the copy as parent and the same ordinal
            // it had.
            DataEntityType copy = (DataEntityType) super.clone();
            copy.properties = new DataEntityPropertyCollection();
            for (IDataEntityProperty property : properties) {
                copy.addProperty(((DataEntityProperty) property).clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
