/*
 * A list of DynamicObject rows tied to an item type and an owning object. Each add, including
 * addNew, sets the row's parent to the collection's parent.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The rows of a collection property; each added row takes the collection's parent as its own.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so the type and parent are not kept when the list is serialised.
     */
    private transient DynamicObjectType type;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    @Override
    public boolean add(DynamicObject row) {
        // With no parent, the row's own parent is left as it was.
        if (parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    /**
     * The new row is built from the collection's item type and goes through add, so it gets the
     * parent too.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
