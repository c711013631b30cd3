package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcBinder;

/**
 * Binds the names of the types registered in EntityItemTypes.
 */
public class EntityDcBinder extends DcBinder {
    @Override
    public IDataEntityType bindToType(String name) {
        return EntityItemTypes.getDataEntityType(name);
    }
}
