/*
 * A getter/setter property whose value is another described object: getComplexType looks up the
 * getter's return type through OrmUtils on each call, and the empty alias makes isDbIgnore true.
 */
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public class ComplexProperty extends DataEntityProperty implements IComplexProperty {
    public ComplexProperty(String name, Method getter, Method setter) {
        super(name, "", getter, setter);
    }

    @Override
    public IDataEntityType getComplexType() {
        return OrmUtils.getDataEntityType(getPropertyType());
    }
}
