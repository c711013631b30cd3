package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a data entity: its properties, primary key and table.
 */
public interface IDataEntityType extends IMetadata {
    String getAlias();

    String getDBRouteKey();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    Object createInstance();
}
