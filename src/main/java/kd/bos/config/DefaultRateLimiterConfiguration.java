/*
 * Resolves integer rate-limit thresholds in layers: a RateLimiterDefValue.properties resource
 * loaded once into a static map, then the RateLimiterDefValue hook that may replace each file
 * value, then property overrides. getDefValue is the base of every limit getter. readSysProperty
 * adds System.getProperty overrides per tenant, and getLimitCount adds
 * SystemPropertyUtils.getProptyByTenant overrides per form, while the query, PK and load-bill
 * getters use the default alone. Form, bill, view-cache and rule-entity limits go through
 * ThreadCache under keys from getThreadCacheKey. Every lookup that reads the tenant code needs a
 * current RequestContext.
 */
package kd.bos.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.session.SystemPropertyUtils;

public class DefaultRateLimiterConfiguration implements RateLimiterConfiguration {

    private static final Log log = LogFactory.getLog(DefaultRateLimiterConfiguration.class);

    public static final String KEY_PREFIX = "defaultratelimiterconfig_";

    // 最大上限数
    private static final int CLIENTVIEW_RULEACTION_LIMITCOUNT_MAX = 5000000;

    // 缓存 RateLimiterDefValue.properties 中读取的默认值
    private static final Map<String, String> limiterDefProps = new HashMap<>(30);

    private static IParameterReaderService parameterReaderService;

    @Override
    public int getDefValue(String key) {
        // Takes the file value, which is 0 when the key is absent or blank, and passes it to the
        // RateLimiterDefValue hook; the factory's RateLimiterDefValueImpl returns it unchanged.
        int def = getResPropValue(key);
        return RateLimiterDefValue.get().getDefValue(key, def);
    }

    /**
     * 读取系统属性中的上限，并且不超过最大上限数
     */
    @Override
    public int getRuleActionLimitCount() {
        int limitCount = readSysProperty(RateLimiterKeys.CLIENTVIEW_RULEACTION_LIMITCOUNT,
                getDefValue(RateLimiterKeys.CLIENTVIEW_RULEACTION_LIMITCOUNT));
        // Caps the result at 5000000: a property of 8000000 yields 5000000, while 3000 passes
        // through.
        return Math.min(limitCount, CLIENTVIEW_RULEACTION_LIMITCOUNT_MAX);
    }


    @Override
    public int getFormEntryRowsLimit(String formId) {
        // The supplier resolves the form-specific limit; the cache key contains formId, so each
        // form gets its own entry.
        return ThreadCache.get(getThreadCacheKey(formId, RateLimiterKeys.FORM_ENTRY_ROWS_LIMIT), () -> {
            return getLimitCount(formId, RateLimiterKeys.FORM_ENTRY_ROWS_LIMIT);
        });
    }

    @Override
    public int getFormEntryCellsLimit(String formId) {
        return ThreadCache.get(getThreadCacheKey(formId, RateLimiterKeys.FORM_ENTRY_CELLS_LIMIT), () -> {
            return getLimitCount(formId, RateLimiterKeys.FORM_ENTRY_CELLS_LIMIT);
        });
    }

    @Override
    public int getBillEntryRowsLimit(String formId) {
        return ThreadCache.get(getThreadCacheKey(formId, RateLimiterKeys.BILL_ENTRY_ROWS_LIMIT), () -> {
            return getLimitCount(formId, RateLimiterKeys.BILL_ENTRY_ROWS_LIMIT);
        });
    }

    @Override
    public int getBillEntryCellsLimit(String formId) {
        return ThreadCache.get(getThreadCacheKey(formId, RateLimiterKeys.BILL_ENTRY_CELLS_LIMIT), () -> {
            return getLimitCount(formId, RateLimiterKeys.BILL_ENTRY_CELLS_LIMIT);
        });
    }

    @Override
    public int getViewCacheLimitCount() {
        // An empty formId fills the middle slot of the cache key, because this limit is not per
        // form.
        return ThreadCache.get(getThreadCacheKey("", RateLimiterKeys.CLIENTVIEW_VIEWCACHE_LIMIT), () -> {
            return readSysProperty(RateLimiterKeys.CLIENTVIEW_VIEWCACHE_LIMIT,
                    getDefValue(RateLimiterKeys.CLIENTVIEW_VIEWCACHE_LIMIT));
        });
    }

    @Override
    public int getQueryPKLimit() {
        // Only the file default passes through the hook here; no system property changes this
        // limit.
        return getDefValue(RateLimiterKeys.QUERY_PKS_LIMIT);
    }

    @Override
    public int getRuleDataEntitiesLimit() {
        return ThreadCache.get(getThreadCacheKey("", RateLimiterKeys.RULE_DATAENTITIES_LIMITCOUNT_MCKEY), () -> {
            return readSysProperty(RateLimiterKeys.RULE_DATAENTITIES_LIMITCOUNT_MCKEY,
                    getDefValue(RateLimiterKeys.RULE_DATAENTITIES_LIMITCOUNT_MCKEY));
        });
    }

    @Override
    public int getQueryRowsLimit() {
        return getDefValue(RateLimiterKeys.QUERY_ROWS_LIMIT);
    }

    @Override
    public int getQueryCellsLimit() {
        return getDefValue(RateLimiterKeys.QUERY_CELLS_LIMIT);
    }

    @Override
    public int getLoadBillsLimit() {
        return getDefValue(RateLimiterKeys.LOAD_BILLS_LIMIT);
    }

    @Override
    public int getDeleteBillsLimit() {
        // Not routed through ThreadCache, so system properties are read again on every call.
        return readSysProperty(RateLimiterKeys.DELETE_BILLS_LIMIT, getDefValue(RateLimiterKeys.DELETE_BILLS_LIMIT));
    }

    /**
     * 读取系统属性，租户为单位
     * tenantCode_limitKey，为租户设置单独阀值
     * limitKey，为所有租户设置一个阀值
     * 都不存在或为0时返回def
     */
    protected final int readSysProperty(String limitKey, int def) {
        // For tenant t1 and key bos.delete.bills.limit, t1_bos.delete.bills.limit is tried first,
        // then bos.delete.bills.limit.
        String tenantCode = RequestContext.get().getTenantCode();
        String limitCountStr = System.getProperty(tenantCode + "_" + limitKey);
        if (StringUtils.isBlank(limitCountStr)) {
            limitCountStr = System.getProperty(limitKey);
        }
        if (StringUtils.isBlank(limitCountStr)) {
            return def;
        }
        // A non-numeric property makes Integer.parseInt throw NumberFormatException; a negative
        // value is returned as it is.
        int val = Integer.parseInt(limitCountStr);
        // An explicit 0 counts as unset: a global value of 0 with def 500 returns 500.
        return val == 0 ? def : val;
    }

    /**
     * 先获取formid的配置值
     * 不存在则获取本身的值
     * 都不存在则取默认值
     */
    private int getLimitCount(String formId, String mckey) {
        int limitCount = getDefValue(mckey);
        String mcvalue = getMCValue(formId, mckey);
        if (StringUtils.isNotEmpty(mcvalue)) {
            // Any non-empty value replaces the default, including 0, which stays 0 here, unlike in
            // readSysProperty.
            limitCount = Integer.parseInt(mcvalue);
        }
        return limitCount;
    }

    private String getMCValue(String formId, String mckey) {
        String mcvalue = "";
        String code = RequestContext.get().getTenantCode();
        // The form-specific name is tried first: mckey bos.new.bill.rows.limit with formId bill01
        // gives bos.new.bill.rows.limit_bill01. The plain mckey is used when formId is empty or
        // that lookup finds nothing.
        if (StringUtils.isNotEmpty(formId)) {
            mcvalue = SystemPropertyUtils.getProptyByTenant(mckey + "_" + formId, code);
        }
        if (StringUtils.isEmpty(mcvalue)) {
            mcvalue = SystemPropertyUtils.getProptyByTenant(mckey, code);
        }
        return mcvalue;
    }

    private static String getThreadCacheKey(String formId, String mckey) {
        // KEY_PREFIX already ends with an underscore, so formId bill01 and mckey
        // bos.new.bill.rows.limit give defaultratelimiterconfig__bill01_bos.new.bill.rows.limit.
        return String.format("%s_%s_%s", KEY_PREFIX, formId, mckey);
    }


    /**
     * 获取资源文件的值，资源文件只读取一次并缓存
     */
    private static synchronized int getResPropValue(String key) {
        String val = null;
        // The map is filled only while it is empty, and the static synchronized modifier keeps
        // concurrent calls from filling and reading it at the same time. If the file yields no
        // usable entry, the map stays empty and the resource is read again on the next call.
        if (limiterDefProps.isEmpty()) {
            Properties prop = new Properties();
            String fileName = "RateLimiterDefValue.properties";
            // The resource is found through RateLimiterConfigProvider's class loader and decoded
            // as UTF-8.
            try (final InputStream input = RateLimiterConfigProvider.class.getClassLoader().getResourceAsStream(fileName);) {
                prop.load(new InputStreamReader(input, StandardCharsets.UTF_8));
                for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                    // An entry with a blank key or value is dropped, so that key later resolves to
                    // 0.
                    if (StringUtils.isNotBlank(entry.getKey()) && StringUtils.isNotBlank(entry.getValue())) {
                        limiterDefProps.put(entry.getKey().toString(), entry.getValue().toString());
                    }
                }
            } catch (IOException ex) {
                // A read failure is only logged, and lookups then yield 0.
                log.error(ex);
            }
        }
        val = limiterDefProps.get(key);
        int limit = 0;
        if (StringUtils.isNotBlank(val)) {
            limit = Integer.parseInt(val);
        }
        return limit;
    }

    @Override
    public int getBaseDataF7SelRowLimit() {
        return readSysProperty(RateLimiterKeys.BASEDATAF7_SELROW_LIMIT,
                getDefValue(RateLimiterKeys.BASEDATAF7_SELROW_LIMIT));
    }

    protected static IParameterReaderService getParameterReaderService() {
        // Fetched from ServiceSvcFactory on first use and kept in the static field for later
        // calls.
        if (parameterReaderService == null) {
            parameterReaderService = ServiceSvcFactory.getService(IParameterReaderService.class);
        }
        return parameterReaderService;
    }

}
