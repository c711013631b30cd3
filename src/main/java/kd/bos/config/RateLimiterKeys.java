/*
 * Names of the rate-limit settings. The same strings serve as property names. readSysProperty also
 * tries each name prefixed with the tenant code and an underscore, and getLimitCount tries the
 * form and bill entry keys suffixed with an underscore and the formId. RateLimiterConfigProvider
 * registers its query, load, save, update, delete and DML configs under these names.
 */
package kd.bos.config;

/**
 * Lookups use the exact string, so a name must match the property or resource entry character for
 * character; LARGETEXT_POST_LIMITSIZE uses underscores where the others use dots.
 */
public final class RateLimiterKeys {

    // 规则动作的数量上限
    public static final String CLIENTVIEW_RULEACTION_LIMITCOUNT = "clientview.ruleaction.limitcount";

    // 单据模型表体的行数上限
    public static final String FORM_ENTRY_ROWS_LIMIT = "bos.new.form.rows.limit";

    // 单据模型表体的单元格上限
    public static final String FORM_ENTRY_CELLS_LIMIT = "bos.new.form.cells.limit";

    // 基于单据模型开发的单据界面表体的行数上限
    public static final String BILL_ENTRY_ROWS_LIMIT = "bos.new.bill.rows.limit";

    // 基于单据模型开发的单据界面表体的表格行*列上限
    public static final String BILL_ENTRY_CELLS_LIMIT = "bos.new.bill.cells.limit";

    // 视图缓存数量上限
    public static final String CLIENTVIEW_VIEWCACHE_LIMIT = "bos.viewcache.limit";

    // 规则引擎处理的数据实体数量上限
    public static final String RULE_DATAENTITIES_LIMITCOUNT_MCKEY = "bos.rule.dataentities.limit";

    // 查询行数上限
    public static final String QUERY_ROWS_LIMIT = "bos.query.rows.limit";
    // 查询单元格上限
    public static final String QUERY_CELLS_LIMIT = "bos.query.cells.limit";

    // 查询字段数上限
    public static final String QUERY_FIELDS_LIMIT = "bos.query.fields.limit";
    // 查询调用次数上限
    public static final String QUERY_CALLTIMES_LIMIT = "bos.query.calltimes.limit";
    // 查询总行数上限
    public static final String QUERY_TOTAL_ROWS_LIMIT = "bos.query.totalrows.limit";
    // 查询总耗时上限
    public static final String QUERY_TOTAL_TIMEOUT_LIMIT = "bos.query.totaltimeout.limit";
    // 查询主键数量上限
    public static final String QUERY_PKS_LIMIT = "bos.query.pks.limit";

    // 一次性加载的dynamicObject数量上限
    public static final String LOAD_BILLS_LIMIT = "bos.load.bills.limit";
    // 一次性保存的dynamicObject数量上限
    public static final String SAVE_BILLS_LIMIT = "bos.save.bills.limit";
    // 一次性更新的dynamicObject数量上限
    public static final String UPDATE_BILLS_LIMIT = "bos.update.bills.limit";
    // 一次性删除的dynamicObject数量上限
    public static final String DELETE_BILLS_LIMIT = "bos.delete.bills.limit";
    // DML调用次数上限
    public static final String DML_CALLTIMES_LIMIT = "bos.dml.calltimes.limit";
    // DML总耗时上限
    public static final String DML_TOTAL_TIMEOUT_LIMIT = "bos.dml.totaltimeout.limit";

    // 大文本提交的大小上限
    public static final String LARGETEXT_POST_LIMITSIZE = "largetext_post_limitsize";

    // 基础资料f7一次性选择的行数上限
    public static final String BASEDATAF7_SELROW_LIMIT = "bos.bdf7.selrow.limit";

    /**
     * The private constructor keeps the class from being instantiated from outside, so it only
     * carries constants.
     */
    private RateLimiterKeys() {
    }

}
