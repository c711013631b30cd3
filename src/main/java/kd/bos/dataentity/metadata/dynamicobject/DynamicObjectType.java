/*
 * Describes a type built at run time rather than from a Java class: name, table alias, route key,
 * display name and an ordered list of dynamic properties. The type owns its property list, so
 * adding a property sets its parent and makes its ordinal its index, the slot its values take in
 * each DynamicObject that createInstance builds. The annotated getters let the type itself be
 * described and serialized, and clone copies it with independent properties.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * A type defined at run time: a name, a table and a list of dynamic properties.
 */
public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private String alias;
    private String dbRouteKey;
    private String extendName;
    private LocaleString displayName;
    /**
     * Created with this as owner; a list without an owner would leave added properties without
     * parent and ordinal.
     */
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection(this);

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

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
    @SimplePropertyAttribute(name = "DBRouteKey")
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @SimplePropertyAttribute(name = "DisplayName")
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getVersion() {
        return null;
    }

    public String getExtendName() {
        // Falls back to the name while no extend name is set: with name "bd_material" and none
        // set, it returns "bd_material".
        return extendName != null ? extendName : name;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    @Override
    @CollectionPropertyAttribute(name = "Properties", collectionItemPropertyType = DynamicProperty.class)
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        // Adding order fixes ordinals: the first property added gets 0, the second 1.
        properties.add(property);
    }

    public DynamicProperty getProperty(String name) {
        // Null when no property has that name; when names repeat, the first match wins.
        return (DynamicProperty) properties.get(name);
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return properties.getPrimaryKey();
    }

    public Class<?> getClrType() {
        return DynamicObject.class;
    }

    public DynamicCollectionProperty getLocaleProperty() {
        // Only the first locale collection property is found; null when the type has none.
        for (IDataEntityProperty property : properties) {
            if (property instanceof DynamicLocaleProperty) {
                return (DynamicCollectionProperty) property;
            }
        }
        return null;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /**
     * The copy gets its own property list of cloned properties, parented to the copy; each
     * property's afterClone runs once all of them stand in the copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone leaves the copy pointing at the original's list, whose owner is the
        // original; a new list owned by the copy makes each added copy take the copy as parent and
        // its index as ordinal.
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection(copy);
        for (IDataEntityProperty property : properties) {
            copy.properties.add(((DynamicProperty) property).copy());
        }
        for (IDataEntityProperty property : copy.properties) {
            ((DynamicProperty) property).afterClone();
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
