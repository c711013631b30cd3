package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The permission service, handed in by the caller.
 */
public interface PermissionService {

    /**
     * The data rule a user has for a basedata field of an entity, as a filter on the basedata.
     */
    QFilter getDataRuleForBdProp(long userId, String appId, MainEntityType entityType, String fieldKey,
            String permItemId, List<Long> useOrgIds, Map<String, Object> params);
}
