package kd.bos.entity.pureplatform;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

/**
 * What the pure platform leaves out.
 */
public class PurePlatformBlackList {
    private PurePlatformBlackList() {
    }

    /**
     * The operation rule type ids in system property "bos.pureplatform.opbizrule.blacklist"
     * (comma separated).
     */
    public static Set<String> getOpBizRuleBlackList() {
        Set<String> ids = new HashSet<>();
        for (String id : System.getProperty("bos.pureplatform.opbizrule.blacklist", "").split(",")) {
            if (StringUtils.isNotBlank(id)) {
                ids.add(id.trim());
            }
        }
        return ids;
    }
}
