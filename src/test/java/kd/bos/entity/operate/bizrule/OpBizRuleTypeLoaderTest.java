/*
 * Tests loading operation business rule types from the built-in XML definitions and from an
 * in-memory H2 metadata database run in SQL Server mode, and tests filtering, copying and expiry
 * of the loaded set. The schema and rows are created once for the class. Each test runs under a
 * request context for account acct1. After each test the loader cache and the request context are
 * cleared, the meta URL is restored and the pure-platform properties are removed, so no test sees
 * another's cached result or settings.
 */
package kd.bos.entity.operate.bizrule;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.OpDefinitionSource;
import kd.bos.lang.Lang;

class OpBizRuleTypeLoaderTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the rows
     * inserted in schema() last for every test in the class.
     */
    private static final String URL = "jdbc:h2:mem:oprule;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    /**
     * The built-in types that come first in every load, in this order.
     */
    private static final List<String> XML_IDS = Arrays.asList("bos_checkmustinput", "bos_setbillstatus", "bos_writeoplog");

    @BeforeAll
    static void schema() {
        // The meta route is pointed at the in-memory URL before the script runs; reset() sets it
        // again after a test that points it at an empty database.
        System.setProperty("db.url.meta", URL);
        DB.executeScript(DBRoute.meta, "bos-schema.sql");
        sql("insert into t_meta_bizapp values ('app1', 'A'), ('app2', 'B'), ('app3', 'C')");
        // These rows drive the assertions: ext_off must be missing from every load, ext_multi is
        // design-allowed and ext_one is design-forbidden.
        sql("insert into t_dm_opservice values ('s1', 'ext_multi', 1, 'f1', 'isv', 'c1', 'save', null, '1', '1'),"
            + " ('s2', 'ext_off', 0, 'f2', 'isv', 'c2', null, null, '1', '0'),"
            + " ('s3', 'ext_one', 2, 'f3', 'isv', 'c3', null, null, '0', '1')");
        // s1 has names in two languages, s3 in one and s2 in none.
        sql("insert into t_dm_opservice_L values ('l1', 's1', 'zh_CN', '多应用', '说明'),"
            + " ('l2', 's1', 'en_US', 'Multi app', 'Desc'), ('l3', 's3', 'zh_CN', '单应用', '说明')");
        // s1 is linked to apps A and B, and s3 only to C, through the numbers in t_meta_bizapp.
        sql("insert into t_dm_opserviceapp values ('a1', 's1', 'app1'), ('a2', 's1', 'app2'), ('a3', 's3', 'app3')");
        sql("insert into T_BAS_OperationTaskDef values ('t1', 'c.T1'), ('t2', 'c.T2')");
    }

    private static void sql(String sql) {
        DB.execute(DBRoute.meta, sql, new Object[0]);
    }

    @BeforeEach
    void context() {
        RequestContext rc = new RequestContext();
        rc.setAccountId("acct1");
        RequestContext.set(rc);
    }

    @AfterEach
    void reset() {
        // The cache is cleared first, so the next test reads rows and system properties afresh.
        OpBizRuleTypeLoader.resetCache();
        RequestContext.remove();
        System.setProperty("db.url.meta", URL);
        System.clearProperty("bos.pureplatform");
        System.clearProperty("bos.pureplatform.opbizrule.blacklist");
    }

    private static List<String> ids(List<OpBizRuleType> types) {
        return types.stream().map(OpBizRuleType::getId).collect(Collectors.toList());
    }

    private static OpBizRuleType find(List<OpBizRuleType> types, String id) {
        return types.stream().filter(t -> t.getId().equals(id)).findFirst().orElse(null);
    }

    @Test
    void loadsXmlThenDatabaseTypesInTheRequestLanguage() {
        // The XML types fill the first three places, ahead of the database types.
        List<OpBizRuleType> types = OpBizRuleTypeLoader.load().getRuleTypes();
        assertEquals(XML_IDS, ids(types.subList(0, 3)));
        assertEquals(OpDefinitionSource.XML, types.get(0).getSrcType());
        assertEquals("BOS", types.get(0).getSrcApp());
        assertEquals("必录校验", types.get(0).getName().getLocaleValue());
        assertEquals("save,submit", types.get(0).getOpWhiteList());

        OpBizRuleType multi = find(types, "ext_multi");
        assertEquals(OpDefinitionSource.DM_EXT, multi.getSrcType());
        // Applied app numbers come back comma-joined, and the test compares them as a set because
        // their order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), new HashSet<>(Arrays.asList(multi.getAppliedAppNumbers().split(","))));
        assertEquals("Multi app", multi.getName().getItem("en_US"));
        assertEquals("多应用", multi.getName().getItem("zh_CN"));
        assertFalse(multi.isDesignForbid());
        OpBizRuleType one = find(types, "ext_one");
        assertEquals("C", one.getSrcApp());
        assertTrue(one.isDesignForbid());
        assertNull(find(types, "ext_off"));

        // With the request language set to en_US, getLocaleValue returns the English name while
        // the zh_CN item is still kept.
        RequestContext.get().setLang(Lang.en_US);
        OpBizRuleType check = OpBizRuleTypeLoader.load().getRuleTypes().get(0);
        assertEquals("Required field check", check.getName().getLocaleValue());
        assertEquals("必录校验", check.getName().getItem("zh_CN"));
        assertTrue(check.getDesc().getLocaleValue().startsWith("Checks"));

        // Filtering by app C keeps every XML type and ext_one, and drops ext_multi, which is
        // linked only to A and B.
        List<String> forC = ids(OpBizRuleTypeLoader.load(new String[] {"C"}).getRuleTypes());
        assertTrue(forC.containsAll(XML_IDS) && forC.contains("ext_one"));
        assertFalse(forC.contains("ext_multi"));

        // In pure-platform mode the blacklist removes the listed ids from both sources, XML and
        // database alike.
        System.setProperty("bos.pureplatform", "true");
        System.setProperty("bos.pureplatform.opbizrule.blacklist", "bos_writeoplog,ext_one");
        List<String> pure = ids(OpBizRuleTypeLoader.load().getRuleTypes());
        assertFalse(pure.contains("bos_writeoplog") || pure.contains("ext_one"));
        assertTrue(pure.contains("ext_multi"));
    }

    /**
     * Rows added after the first load stay hidden until resetCache. Task maps are cached per
     * account: acct2 reads the table afresh and finds three tasks. After the reset, acct1 also
     * sees three.
     */
    @Test
    void cachesUntilReset() {
        OpBizRuleTypeLoader.load();
        Map<String, String> tasks = OpBizRuleTypeLoader.loadOperationTask();
        assertEquals("c.T1", tasks.get("t1"));
        sql("insert into t_dm_opservice values ('s4', 'ext_new', 0, 'f4', 'isv', 'c4', null, null, '1', '1')");
        sql("insert into T_BAS_OperationTaskDef values ('t3', 'c.T3')");
        assertNull(find(OpBizRuleTypeLoader.load().getRuleTypes(), "ext_new"));
        assertSame(tasks, OpBizRuleTypeLoader.loadOperationTask());
        RequestContext.get().setAccountId("acct2");
        assertEquals(3, OpBizRuleTypeLoader.loadOperationTask().size());

        OpBizRuleTypeLoader.resetCache();
        assertNotNull(find(OpBizRuleTypeLoader.load().getRuleTypes(), "ext_new"));
        RequestContext.get().setAccountId("acct1");
        assertEquals(3, OpBizRuleTypeLoader.loadOperationTask().size());
        // The added rows are deleted because the in-memory database is shared by every test in the
        // class.
        sql("delete from t_dm_opservice where fid = 's4'");
        sql("delete from T_BAS_OperationTaskDef where fkey = 't3'");
    }

    @Test
    void databaseErrorsAreLoggedForServicesAndThrownForTasks() {
        // The empty database has no tables. The service query fails and the XML types still load,
        // but the task query throws.
        System.setProperty("db.url.meta", "jdbc:h2:mem:oprule_empty;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        assertEquals(XML_IDS, ids(OpBizRuleTypeLoader.load().getRuleTypes()));
        assertThrows(DB.DBException.class, OpBizRuleTypeLoader::loadOperationTask);
    }

    /**
     * Builds a rule type whose zh_CN name equals its id.
     */
    private static OpBizRuleType type(String id, int range, String apps, String entity, String white, String black) {
        OpBizRuleType t = new OpBizRuleType();
        t.setId(id);
        t.setName(new LocaleString("zh_CN", id));
        t.setAppliedRange(range);
        t.setAppliedAppNumbers(apps);
        t.setAppliedEntityNumber(entity);
        t.setOpWhiteList(white);
        t.setOpBlackList(black);
        return t;
    }

    /**
     * The expected lists show the rules. "b" matches "A,B" regardless of case, but it does not
     * match the " B" in "A, B". Range 0 ignores app numbers. The entity type passes for bill1 even
     * under app b or C. The whitelist and blacklist are checked against the operation, and an
     * empty operation passes both.
     */
    @Test
    void filterRuleTypesByAppEntityAndOperation() {
        OpBizRuleTypes types = new OpBizRuleTypes(new ArrayList<>(Arrays.asList(type("app", 1, "A,B", null, null, null),
            type("entity", 3, "A", "bill1", null, null), type("white", 0, "X", null, "save", null),
            type("black", 0, null, null, null, "delete"), type("spaced", 2, "A, B", null, null, null))), new Date());
        assertEquals(Arrays.asList("app", "entity", "white", "black"), ids(types.filterRuleTypes("b", "bill1", "save")));
        assertEquals(Arrays.asList("entity"), ids(types.filterRuleTypes("C", "bill1", "delete")));
        assertEquals(Arrays.asList("app", "entity", "white", "black", "spaced"), ids(types.filterRuleTypes("A", null, "")));
        // A null type list filters to an empty list, not to null.
        assertEquals(Collections.emptyList(), new OpBizRuleTypes(null, null).filterRuleTypes("A", "b", "c"));
    }

    /**
     * A change to the copy's name leaves the source unchanged, and loaded languages carry over to
     * the copy. A set created 8 hours and 1 minute ago reports over time once and not on the next
     * call. One 9 hours old reports over time, and so does its copy.
     */
    @Test
    void copyIsDeepAndExpiryIsExtendedOnce() {
        OpBizRuleTypes src = new OpBizRuleTypes(new ArrayList<>(Arrays.asList(type("t", 1, "A", null, null, null))), new Date());
        src.setLoaded(Lang.en_US);
        OpBizRuleTypes copy = src.copy();
        copy.getRuleTypes().get(0).getName().setItem("zh_CN", "changed");
        assertEquals("t", src.getRuleTypes().get(0).getName().getItem("zh_CN"));
        assertEquals("A", copy.getRuleTypes().get(0).getAppliedAppNumbers());
        assertTrue(copy.isLoaded(Lang.en_US) && copy.isLoaded(null));
        assertFalse(copy.isLoaded(Lang.zh_TW));

        assertFalse(src.isCacheOverTime());
        long hour = 3600 * 1000L;
        OpBizRuleTypes recent = new OpBizRuleTypes(new ArrayList<>(), new Date(System.currentTimeMillis() - 8 * hour - 60000));
        assertTrue(recent.isCacheOverTime());
        assertFalse(recent.isCacheOverTime());
        OpBizRuleTypes old = new OpBizRuleTypes(new ArrayList<>(), new Date(System.currentTimeMillis() - 9 * hour));
        assertTrue(old.isCacheOverTime());
        assertTrue(old.copy().isCacheOverTime());
    }
}
