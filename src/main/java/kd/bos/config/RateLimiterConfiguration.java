/*
 * Interface for the rate-limit thresholds, with constant fallbacks in its default methods.
 * DefaultRateLimiterConfiguration, the instance that get returns, overrides every method, so these
 * constants apply only to other implementations.
 */
package kd.bos.config;

public interface RateLimiterConfiguration {

    /**
     * 获取实例
     */
    public static RateLimiterConfiguration get() {
        // Delegates to RateLimiterDefValueFactory, which creates one
        // DefaultRateLimiterConfiguration on the first call and returns it on later calls.
        return RateLimiterDefValueFactory.getConfig();
    }

    /**
     * 获取默认的阀值
     */
    public default int getDefValue(String key) {
        // Returns 0, meaning no default; DefaultRateLimiterConfiguration replaces this with a
        // lookup in RateLimiterDefValue.properties passed through RateLimiterDefValue.
        return 0;
    }

    /**
     * 规则动作的数量上限
     */
    public int getRuleActionLimitCount();

    /**
     * 单据模型表体的行数上限
     *
     * @param formId 表单标识
     * @return 1000000
     */
    public default int getFormEntryRowsLimit(String formId) {
        // Ignores formId here; only an overriding implementation can vary the limit per form.
        return 1000000;
    }

    /**
     * 单据模型表体的表格行*列上限
     *
     * @param formId 表单标识
     * @return 10000000
     */
    public default int getFormEntryCellsLimit(String formId) {
        return 10000000;
    }

    /**
     * 基于单据模型开发的单据界面表体的行数上限
     *
     * @param formId 表单标识
     * @return 100000
     */
    public default int getBillEntryRowsLimit(String formId) {
        return 100000;
    }

    /**
     * 基于单据模型开发的单据界面表体的表格行*列上限
     *
     * @param formId 表单标识
     * @return 10000000
     */
    public default int getBillEntryCellsLimit(String formId) {
        return 10000000;
    }

    /**
     * 视图缓存数量上限
     *
     * @return 500
     */
    public default int getViewCacheLimitCount() {
        return 500;
    }

    /**
     * 查询主键数量上限
     *
     * @return 10000000
     */
    public default int getQueryPKLimit() {
        return 10000000;
    }

    /**
     * 规则引擎处理的数据实体数量上限
     */
    public int getRuleDataEntitiesLimit();

    /**
     * 查询行数上限
     *
     * @return 1000000
     */
    public default int getQueryRowsLimit() {
        return 1000000;
    }

    /**
     * 查询单元格（行*列）上限
     *
     * @return 10000000
     */
    public default int getQueryCellsLimit() {
        return 10000000;
    }

    /**
     * 一次性加载的dynamicObject数量上限
     *
     * @return 10w
     */
    public default int getLoadBillsLimit() {
        return 100000;
    }

    /**
     * 批量删除单据限制1000万
     *
     * @return 10000000
     */
    public default int getDeleteBillsLimit() {
        return 10000000;
    }

    /**
     * 基础资料f7控件一次性多选的数量限制
     *
     * @return 1000
     */
    public default int getBaseDataF7SelRowLimit() {
        return 1000;
    }

}
