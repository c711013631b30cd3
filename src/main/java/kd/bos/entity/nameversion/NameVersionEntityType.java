package kd.bos.entity.nameversion;

import java.util.function.Predicate;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.MainEntityType;

/**
 * Builds the ORM type of a name version class for one basedata: a copy of the class's
 * description with the basedata's route key and tables.
 */
public class NameVersionEntityType {

    private final DataEntityType type;

    public NameVersionEntityType(Class<?> clrType) {
        // The description is shared and cached, so it is changed only in a copy.
        this.type = ((DataEntityType)OrmUtils.getDataEntityType(clrType)).clone();
    }

    /**
     * Returns null when the builder cannot build the type.
     */
    public static IDataEntityType getDataEntityType(MainEntityType entityType, String name, Class<?> clrType,
        Predicate<NameVersionEntityType> builder) {
        NameVersionEntityType entityBuilder = new NameVersionEntityType(clrType);
        entityBuilder.type.setName(name);
        entityBuilder.setDBRouteKey(entityType.getDBRouteKey()).setAlias(entityType.getAlias());
        return builder.test(entityBuilder) ? entityBuilder.getType() : null;
    }

    public NameVersionEntityType setAlias(String alias) {
        type.setAlias(alias);
        return this;
    }

    public NameVersionEntityType setDBRouteKey(String routeKey) {
        type.setDBRouteKey(routeKey);
        return this;
    }

    public DataEntityType getType() {
        return type;
    }

    public void setItemType(ICollectionProperty property, DataEntityType itemType) {
        ((CollectionProperty)property).setItemType(itemType);
    }
}
