package kd.bos.entity;

import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

/**
 * Runtime entity metadata of the current account, kept in the local metadata cache.
 */
public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    /**
     * On a cache miss the type is loaded through the MetadataService, cached and initialized; it is
     * cached first, so an entity referred to again while it initializes is not loaded anew; a basedata
     * type's reference hash is computed again once its references are resolved. Returns
     * null for an entity the service does not know.
     */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = EntityMetadataLocalCache.getDataEntityType(number);
        if (type == null) {
            String xml = ServiceFactory.getService(MetadataService.class).loadRuntimeMetadata(number);
            if (xml == null) {
                return null;
            }
            type = (MainEntityType) EntityItemTypes.fromXmlString(xml);
            EntityMetadataLocalCache.putDataEntityType(type);
            type.endInit();
            if (type instanceof BasedataEntityType) {
                ((BasedataEntityType) type).createRefPropsHashValue(true);
            }
        }
        return type;
    }

    public static PermissionControlType getPermissionControlType(String number) {
        return EntityMetadataLocalCache.getPermissionControlType(number);
    }
}
