package kd.bos.session;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Settings read from system properties.
 */
public class SystemPropertyUtils {

    /**
     * The tenant's setting "<tenantCode>_<key>", else the global "<key>"; null when both are blank.
     */
    public static String getProptyByTenant(String key, String tenantCode) {
        String value = System.getProperty(tenantCode + "_" + key);
        if (StringUtils.isBlank(value)) {
            value = System.getProperty(key);
        }
        return StringUtils.isBlank(value) ? null : value;
    }
}
