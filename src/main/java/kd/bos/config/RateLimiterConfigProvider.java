/*
 * Builds one LimiterIntConfig per rate-limit key during class initialisation, pairing a
 * RateLimiterKeys name with a default taken from RateLimiterConfiguration. Some configs also get a
 * current limit. Java runs static initialisers in textual order, so the registration in the static
 * block happens after every field is assigned. Static getters hand out these shared instances.
 * Initialising this class also creates the configuration instance and, as a side effect of
 * getDefValue, loads RateLimiterDefValue.properties.
 */
package kd.bos.config;

import kd.bos.dataentity.limiter.LimiterIntConfig;
import kd.bos.dataentity.limiter.LimiterIntConfigRegistry;
import kd.sdk.annotation.SdkInternal;

/**
 * 提供各项限流配置
 *
 * @see LimiterIntConfigRegistry#register(Class)
 */
@SdkInternal
public final class RateLimiterConfigProvider {

    /**
     * The default is looked up under a ks.-prefixed name such as ks.bos.query.rows.limit, while
     * the config is keyed bos.query.rows.limit. The third argument is computed once, during class
     * initialisation, and is not recomputed per request.
     */
    private static final LimiterIntConfig queryRowsConfig = new LimiterIntConfig(RateLimiterKeys.QUERY_ROWS_LIMIT,
            RateLimiterConfiguration.get().getDefValue("ks.bos.query.rows.limit"),
            RateLimiterConfiguration.get().getQueryRowsLimit());
    private static final LimiterIntConfig queryCellsConfig = new LimiterIntConfig(RateLimiterKeys.QUERY_CELLS_LIMIT,
            RateLimiterConfiguration.get().getDefValue("ks.bos.query.cells.limit"),
            RateLimiterConfiguration.get().getQueryCellsLimit());
    private static final LimiterIntConfig queryPKsConfig = new LimiterIntConfig(RateLimiterKeys.QUERY_PKS_LIMIT,
            RateLimiterConfiguration.get().getDefValue("ks.bos.query.pks.limit"),
            RateLimiterConfiguration.get().getQueryPKLimit());
    /**
     * The fields, call-count, total-row and total-timeout limits receive only a default, with no
     * third argument.
     */
    private static final LimiterIntConfig queryFieldsConfig = new LimiterIntConfig(RateLimiterKeys.QUERY_FIELDS_LIMIT,
            RateLimiterConfiguration.get().getDefValue("ks.bos.query.fields.limit"));
    private static final LimiterIntConfig queryCallTimesConfig = new LimiterIntConfig(RateLimiterKeys.QUERY_CALLTIMES_LIMIT,
            RateLimiterConfiguration.get().getDefValue("ks.bos.query.calltimes.limit"));
    private static final LimiterIntConfig queryTotalRowsConfig = new LimiterIntConfig(RateLimiterKeys.QUERY_TOTAL_ROWS_LIMIT,
            RateLimiterConfiguration.get().getDefValue("ks.bos.query.totalrows.limit"));
    private static final LimiterIntConfig queryTotalTimeoutConfig = new LimiterIntConfig(RateLimiterKeys.QUERY_TOTAL_TIMEOUT_LIMIT,
            RateLimiterConfiguration.get().getDefValue("ks.bos.query.totaltimeout.limit"));
    /**
     * getLoadBillsLimit reads only the file default, so this value is fixed once the class is
     * initialised.
     */
    private static final LimiterIntConfig loadBillsConfig = new LimiterIntConfig(RateLimiterKeys.LOAD_BILLS_LIMIT,
            RateLimiterConfiguration.get().getDefValue("ks.bos.load.bills.limit"),
            RateLimiterConfiguration.get().getLoadBillsLimit());
    private static final LimiterIntConfig dmlCallTimesConfig = new LimiterIntConfig(RateLimiterKeys.DML_CALLTIMES_LIMIT,
            RateLimiterConfiguration.get().getDefValue("ks.bos.dml.calltimes.limit"));
    /**
     * Save and update receive only a default, unlike delete below, which also receives a supplier.
     */
    private static final LimiterIntConfig saveBillsConfig = new LimiterIntConfig(RateLimiterKeys.SAVE_BILLS_LIMIT,
            RateLimiterConfiguration.get().getDefValue("ks.bos.save.bills.limit"));
    /**
     * getDeleteBillsLimit reads system properties for the tenant of the current RequestContext, so
     * the limit is read on each getValue.
     */
    private static final LimiterIntConfig deleteBillsConfig = new LimiterIntConfig(RateLimiterKeys.DELETE_BILLS_LIMIT,
            RateLimiterConfiguration.get().getDefValue("ks.bos.delete.bills.limit"),
            () -> RateLimiterConfiguration.get().getDeleteBillsLimit());
    private static final LimiterIntConfig updateBillsConfig = new LimiterIntConfig(RateLimiterKeys.UPDATE_BILLS_LIMIT,
            RateLimiterConfiguration.get().getDefValue("ks.bos.update.bills.limit"));
    private static final LimiterIntConfig dmlTotalTimeoutConfig = new LimiterIntConfig(RateLimiterKeys.DML_TOTAL_TIMEOUT_LIMIT,
            RateLimiterConfiguration.get().getDefValue("ks.bos.dml.totaltimeout.limit"));

    static {
        // 注册本类中的限流配置
        LimiterIntConfigRegistry.register(RateLimiterConfigProvider.class);
    }

    /**
     * Each getter returns the instance built during class initialisation, so all callers share one
     * object per key.
     */
    public static LimiterIntConfig getQueryRowsConfig() {
        return queryRowsConfig;
    }

    public static LimiterIntConfig getQueryCellsConfig() {
        return queryCellsConfig;
    }

    public static LimiterIntConfig getQueryPKsConfig() {
        return queryPKsConfig;
    }

    public static LimiterIntConfig getQueryFieldsConfig() {
        return queryFieldsConfig;
    }

    public static LimiterIntConfig getQueryCallTimesConfig() {
        return queryCallTimesConfig;
    }

    public static LimiterIntConfig getQueryTotalRowsConfig() {
        return queryTotalRowsConfig;
    }

    public static LimiterIntConfig getQueryTotalTimeoutConfig() {
        return queryTotalTimeoutConfig;
    }

    public static LimiterIntConfig getLoadBillsConfig() {
        return loadBillsConfig;
    }

    public static LimiterIntConfig getDmlCallTimesConfig() {
        return dmlCallTimesConfig;
    }

    public static LimiterIntConfig getSaveBillsConfig() {
        return saveBillsConfig;
    }

    public static LimiterIntConfig getUpdateBillsConfig() {
        return updateBillsConfig;
    }

    public static LimiterIntConfig getDeleteBillsConfig() {
        return deleteBillsConfig;
    }

    public static LimiterIntConfig getDmlTotalTimeoutConfig() {
        return dmlTotalTimeoutConfig;
    }
}
