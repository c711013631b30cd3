package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The properties of a type, in order. With an owner, an added dynamic property takes the owner as
 * parent and its index as ordinal.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private transient IDataEntityType owner;

    public DataEntityPropertyCollection() {
    }

    public DataEntityPropertyCollection(IDataEntityType owner) {
        this.owner = owner;
    }

    @Override
    public boolean add(IDataEntityProperty property) {
        if (owner != null && property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(owner);
            ((DynamicProperty) property).setOrdinal(size());
        }
        return super.add(property);
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName() != null && property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    /**
     * The first simple property marked as primary key, or null.
     */
    public ISimpleProperty getPrimaryKey() {
        for (IDataEntityProperty property : this) {
            if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isPrimaryKey()) {
                return (ISimpleProperty) property;
            }
        }
        return null;
    }
}
