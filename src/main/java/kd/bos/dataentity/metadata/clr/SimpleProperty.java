/*
 * A getter/setter property with a primary-key flag fixed at construction; the type's getPrimaryKey
 * returns the first property in list order whose flag is set.
 */
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class SimpleProperty extends DataEntityProperty implements ISimpleProperty {
    private final boolean primaryKey;

    public SimpleProperty(String name, String alias, boolean primaryKey, Method getter, Method setter) {
        super(name, alias, getter, setter);
        this.primaryKey = primaryKey;
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }
}
