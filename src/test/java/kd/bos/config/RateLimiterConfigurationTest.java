/*
 * Checks how RateLimiterConfiguration resolves limits: defaults, a tenant property ahead of the
 * global one, per-form overrides kept in ThreadCache, the tenant of the current request, and the
 * LimiterIntConfig objects that RateLimiterConfigProvider registers. Each test starts with tenant
 * t1 in a new RequestContext and ends by clearing the system properties it set.
 */
package kd.bos.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.limiter.LimiterIntConfig;
import kd.bos.dataentity.limiter.LimiterIntConfigRegistry;

class RateLimiterConfigurationTest {

    /**
     * Keys set through set(), cleared after each test so no override reaches the next one.
     */
    private final Set<String> props = new HashSet<>();
    private final RateLimiterConfiguration config = RateLimiterConfiguration.get();

    @BeforeEach
    void setUp() {
        RequestContext rc = new RequestContext();
        rc.setTenantCode("t1");
        RequestContext.set(rc);
    }

    @AfterEach
    void tearDown() {
        props.forEach(System::clearProperty);
        RequestContext.remove();
    }

    private void set(String key, String value) {
        props.add(key);
        System.setProperty(key, value);
    }

    @Test
    void limitsComeFromTheDefaultFile() {
        assertEquals(1000000, config.getRuleActionLimitCount());
        assertEquals(1000000, config.getFormEntryRowsLimit("f1"));
        assertEquals(10000000, config.getFormEntryCellsLimit("f1"));
        assertEquals(100000, config.getBillEntryRowsLimit("f1"));
        assertEquals(10000000, config.getBillEntryCellsLimit("f1"));
        assertEquals(500, config.getViewCacheLimitCount());
        assertEquals(100000, config.getRuleDataEntitiesLimit());
        assertEquals(10000000, config.getQueryPKLimit());
        assertEquals(1000000, config.getQueryRowsLimit());
        assertEquals(10000000, config.getQueryCellsLimit());
        assertEquals(100000, config.getLoadBillsLimit());
        assertEquals(10000000, config.getDeleteBillsLimit());
        assertEquals(1000, config.getBaseDataF7SelRowLimit());
        // An unknown key has default 0.
        assertEquals(0, config.getDefValue("no.such.limit"));
    }

    @Test
    void tenantThenGlobalPropertyOverrides() {
        set("bos.delete.bills.limit", "300");
        assertEquals(300, config.getDeleteBillsLimit());
        set("t1_bos.delete.bills.limit", "200");
        assertEquals(200, config.getDeleteBillsLimit());
        set("t1_bos.delete.bills.limit", " ");
        // A blank tenant value counts as absent, so the global 300 applies again.
        assertEquals(300, config.getDeleteBillsLimit());
        set("t1_bos.delete.bills.limit", "0");
        // A tenant value of 0 gives neither the tenant nor the global value but the default
        // 10000000.
        assertEquals(10000000, config.getDeleteBillsLimit());

        set("clientview.ruleaction.limitcount", "8000000");
        // 8000000 is answered with 5000000: this limit is capped.
        assertEquals(5000000, config.getRuleActionLimitCount());
        set("bos.bdf7.selrow.limit", "many");
        // A non-numeric value is not skipped; reading it throws.
        assertThrows(NumberFormatException.class, config::getBaseDataF7SelRowLimit);
    }

    @Test
    void entryLimitsPerFormAreKeptPerThread() {
        set("bos.new.bill.rows.limit_billA", "10");
        set("t1_bos.new.bill.rows.limit", "20");
        // The form-suffixed key wins for billA; billB falls back to the tenant key.
        assertEquals(10, config.getBillEntryRowsLimit("billA"));
        assertEquals(20, config.getBillEntryRowsLimit("billB"));
        // Bill and form entry limits use separate keys: billA's bill override leaves its form rows
        // at the default.
        assertEquals(1000000, config.getFormEntryRowsLimit("billA"));

        set("bos.new.bill.rows.limit_billA", "0");
        set("bos.viewcache.limit", "700");
        // Still 10: the per-form value was kept for this thread, so the changed property is not
        // read yet.
        assertEquals(10, config.getBillEntryRowsLimit("billA"));
        ThreadCache.clear();
        // After ThreadCache.clear the per-form 0 is read and returned as is, unlike a tenant 0,
        // which gives the default.
        assertEquals(0, config.getBillEntryRowsLimit("billA"));
        assertEquals(700, config.getViewCacheLimitCount());
    }

    @Test
    void nextRequestOnTheThreadReadsItsOwnTenantsLimits() {
        set("t1_bos.viewcache.limit", "700");
        set("t2_bos.viewcache.limit", "800");
        assertEquals(700, config.getViewCacheLimitCount());
        RequestContext rc = new RequestContext();
        rc.setTenantCode("t2");
        RequestContext.set(rc);
        // Setting a new RequestContext for tenant t2, with no cache clearing, gives t2's value.
        assertEquals(800, config.getViewCacheLimitCount());
    }

    @Test
    void providerRegistersDefaultsAndResolvedLimits() {
        set("t1_bos.delete.bills.limit", "42");
        LimiterIntConfig delete = RateLimiterConfigProvider.getDeleteBillsConfig();
        // The default stays apart from the resolved value; the property does not change it.
        assertEquals(10000000, delete.getDefValue());
        assertEquals(42, delete.getValue());
        // The provider registers the same object under its key.
        assertSame(delete, LimiterIntConfigRegistry.get(RateLimiterKeys.DELETE_BILLS_LIMIT));
        set("t2_bos.delete.bills.limit", "43");
        RequestContext rc = new RequestContext();
        rc.setTenantCode("t2");
        RequestContext.set(rc);
        // The same object resolves again for the new tenant, so getValue reads the current request
        // on each call.
        assertEquals(43, delete.getValue());

        LimiterIntConfig fields = RateLimiterConfigProvider.getQueryFieldsConfig();
        // With no property set, the query fields limit is its default 1000.
        assertEquals(1000, fields.getValue());
        assertSame(fields, LimiterIntConfigRegistry.get(RateLimiterKeys.QUERY_FIELDS_LIMIT));
    }
}
