/*
 * Tests the per-account static cache in EntityMetadataLocalCache. It covers put and get round
 * trips for each kind of entry, separation by account id and by the "appgroup" system property,
 * removal, and the effect of settings read when the class loads. Each test runs with one thread
 * RequestContext whose account starts as "acct1". System properties set through set() are recorded
 * so tearDown can clear them. The settings test loads new copies of the cache classes through
 * fresh() and calls their static methods reflectively through call(), because those copies are not
 * the statically imported class.
 */
package kd.bos.entity;

import static kd.bos.entity.EntityMetadataLocalCache.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.org.OrgRelationConfig;

class EntityMetadataLocalCacheTest {

    /**
     * Names of the system properties set through set(). tearDown clears them, so an app group or
     * cache setting from one test cannot leak into the next.
     */
    private final Set<String> props = new HashSet<>();
    /**
     * The context installed for the thread. Tests change its account id in place to switch which
     * account's entries a lookup sees.
     */
    private final RequestContext rc = new RequestContext();

    @BeforeEach
    void setUp() {
        rc.setAccountId("acct1");
        // The cache separates its entries by this context's account, so it must be installed
        // before any put or get.
        RequestContext.set(rc);
    }

    @AfterEach
    void tearDown() {
        // Clears only the properties recorded by set(). Properties set any other way stay in
        // place.
        props.forEach(System::clearProperty);
        RequestContext.remove();
    }

    private void set(String key, String value) {
        props.add(key);
        System.setProperty(key, value);
    }

    /**
     * Builds a MainEntityType that has only a name, which is enough to act as a cache key and
     * value.
     */
    private static MainEntityType entity(String name) {
        MainEntityType dt = new MainEntityType();
        dt.setName(name);
        return dt;
    }

    @Test
    void whatIsPutIsGotBackPerAccountAndAppGroup() {
        MainEntityType dt = entity("bill_a");
        putDataEntityType(dt);
        // Lookup by "BILL_A" returns the entry stored under "bill_a", so entity numbers match
        // regardless of case here.
        assertSame(dt, getDataEntityType("BILL_A"));
        RefEntityType ref = new RefEntityType();
        ref.setName("bill_a");
        putRefDataEntityType(ref);
        assertSame(ref, getRefDataEntityType("bill_a"));
        putNoFillRefDataEntityType(ref);
        assertSame(ref, getNoFillRefDataEntityType("bill_a"));
        // After clearing, the no-fill lookup returns the shared RefEntityType.Empty rather than
        // null.
        clearNoFillRefDataEntityType("bill_a");
        assertSame(RefEntityType.Empty, getNoFillRefDataEntityType("bill_a"));

        TableDefine table = new TableDefine();
        // Stored under table key "Entry" and read back with "ENTRY", so the table key also ignores
        // case.
        putTableDefine("bill_a", "Entry", table);
        assertSame(table, getTableDefine("bill_a", "ENTRY"));
        // Table definitions can also be stored under a numeric id, separately from the name-based
        // key.
        putTableDefine(7L, table);
        assertSame(table, getTableDefine(7L));
        LinkSetElement linkSet = new LinkSetElement();
        putLinkSet("bill_a", linkSet);
        assertSame(linkSet, getLinkSet("bill_a"));
        CtLinkSetElement ctLinkSet = new CtLinkSetElement();
        putCtLinkSet("bill_a", ctLinkSet);
        assertSame(ctLinkSet, getCtLinkSet("bill_a"));
        Map<String, Object> save = Collections.singletonMap("key", "save");
        // Stored under operation key "Save" and read back as "save".
        putDataEntityOperate("bill_a", "Save", save);
        assertSame(save, getDataEntityOperate("bill_a", "save"));
        AppInfo app = new AppInfo();
        putAppInfo("app1", app);
        assertSame(app, getAppInfo("app1"));
        PermissionControlType perm = new PermissionControlType();
        putPermissionControlType("bill_a", perm);
        assertSame(perm, getPermissionControlType("bill_a"));
        Set<String> items = Collections.singleton("view");
        putPermissionItems("bill_a", items);
        assertSame(items, getPermissionItems("bill_a"));
        Map<String, List<Map<String, Object>>> netCtrls = Collections.emptyMap();
        putNetCtrlOperate("bill_a", netCtrls);
        assertSame(netCtrls, getNetCtrlOperate("bill_a"));
        Map<String, OrgRelationConfig> relations = Collections.singletonMap("org", new OrgRelationConfig());
        putPrincipalRelation("bill_a", relations);
        assertSame(relations, getPrincipalRelation("bill_a"));
        putBizAppNumber("bill_a", "app1");
        assertEquals("app1", getBizAppNumber("bill_a"));
        Map<String, List<String>> lockFields = Collections.emptyMap();
        putLockFields("bill_a", lockFields);
        assertSame(lockFields, getLockFields("bill_a"));
        // Stored under field key "Org" and read back as "org".
        cacheBaseDataFieldFilterMeta("bill_a", "Org", "filter");
        assertEquals("filter", getBaseDataFieldFilterMeta("bill_a", "org"));

        // Under another account, both the entity type and the app info are missing, so app info is
        // kept per account too.
        rc.setAccountId("acct2");
        assertNull(getDataEntityType("bill_a"));
        assertNull(getAppInfo("app1"));
        // Back on acct1, setting appgroup to "g1" hides the entry. Setting it to "defaultGroup"
        // shows it again, so an unset group behaves like "defaultGroup".
        rc.setAccountId("acct1");
        set("appgroup", "g1");
        assertNull(getDataEntityType("bill_a"));
        set("appgroup", "defaultGroup");
        assertSame(dt, getDataEntityType("bill_a"));
    }

    @Test
    void removeDropsEveryKindOfTheEntity() {
        // Entries are written under the default group first, and then one entry under group "g1".
        MainEntityType dt = entity("bill_r");
        RefEntityType ref = new RefEntityType();
        ref.setName("bill_r");
        putDataEntityType(dt);
        putRefDataEntityType(ref);
        putNoFillRefDataEntityType(ref);
        putBizAppNumber("bill_r", "app1");
        cacheBaseDataFieldFilterMeta("bill_r", "org", "filter");
        putTableDefine(8L, new TableDefine());
        // A second entity whose entry must survive the removal of bill_r.
        putBizAppNumber("bill_s", "app2");
        set("appgroup", "g1");
        // Stored under group g1. The value "app1" for the same number stays under the default
        // group.
        putBizAppNumber("bill_r", "app3");

        // remove(number) clears the current app group only.
        remove("bill_r");
        assertNull(getBizAppNumber("bill_r"));
        // Clearing the properties returns to the default group, where "app1" is still present.
        props.forEach(System::clearProperty);
        assertEquals("app1", getBizAppNumber("bill_r"));
        remove("bill_r");
        assertNull(getDataEntityType("bill_r"));
        assertNull(getRefDataEntityType("bill_r"));
        assertNull(getNoFillRefDataEntityType("bill_r"));
        assertNull(getBizAppNumber("bill_r"));
        assertNull(getBaseDataFieldFilterMeta("bill_r", "org"));
        // The table definition stored under id 8 is dropped too, although nothing links it to
        // bill_r by name.
        assertNull(getTableDefine(8L));
        assertEquals("app2", getBizAppNumber("bill_s"));
    }

    @Test
    void basedataTypeIsStoredWithItsReferenceHash() {
        BasedataEntityType bt = new BasedataEntityType();
        bt.setName("bd_a");
        // A basedata type has no cache flag until putDataEntityType stores it. Storing it sets
        // one.
        assertNull(bt.getCacheFlag());
        putDataEntityType(bt);
        assertSame(bt, getDataEntityType("bd_a"));
        assertNotNull(bt.getCacheFlag());
    }

    @Test
    void settingsTakeEffect() throws Exception {
        // The properties set next give a limit of 2 items, a 1 second idle timeout, one merged
        // region and the disk cache turned on. These take effect only in class copies loaded after
        // they are set.
        MainEntityType dt = entity("bill_m");
        set("meta.localcache.entity.maxitemsize", "2");
        set("meta.localcache.entity.timeout", "1");
        set("meta.localcache.mergeregion", "true");
        set("meta.localdiskcache.entity.enable", "true");
        // The new copy reads the settings above during class initialization.
        Class<?> cache = fresh();
        // Loaded through the same new loader, so the disk cache shares the settings and static
        // state of the cache copy, not those of the imported class.
        Class<?> disk = Class.forName("kd.bos.entity.EntityMetadataLocalDiskCache", true, cache.getClassLoader());
        call(cache, "putDataEntityType", dt);
        // The disk cache stores text per RuntimeMetaType and number.
        call(disk, "put", RuntimeMetaType.Entity, "bill_m", "<bill_m/>");
        assertSame(dt, call(cache, "getDataEntityType", "bill_m"));
        assertEquals("<bill_m/>", call(disk, "get", RuntimeMetaType.Entity, "bill_m"));
        // Merged: one region, keys led by the account.
        assertSame(dt, CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache("metadata", "EntityMetadata", null).get("acct1.bill_m.entity"));

        // Idle timeout: each read extends the entry.
        call(cache, "putBizAppNumber", "bill_m", "app1");
        Thread.sleep(700);
        assertEquals("app1", call(cache, "getBizAppNumber", "bill_m"));
        Thread.sleep(700);
        assertEquals("app1", call(cache, "getBizAppNumber", "bill_m"));
        Thread.sleep(1100);
        assertNull(call(cache, "getBizAppNumber", "bill_m"));
        // The thread's copy stands in for the expired entity type.
        assertSame(dt, call(cache, "getDataEntityType", "bill_m"));
        // Removing through the memory cache also drops the disk entry.
        call(cache, "remove", "bill_m");
        assertNull(call(disk, "get", RuntimeMetaType.Entity, "bill_m"));

        // With a limit of 2, only two of the three entries survive. The test counts survivors and
        // does not assert which entry was evicted.
        String[] numbers = {"bill_x", "bill_y", "bill_z"};
        int kept = 0;
        for (String number : numbers) {
            call(cache, "putBizAppNumber", number, "app1");
        }
        for (String number : numbers) {
            kept += call(cache, "getBizAppNumber", number) == null ? 0 : 1;
        }
        assertEquals(2, kept);

        // Clears every setting and sets a 1 s timeout in time-to-live mode.
        props.forEach(System::clearProperty);
        set("meta.localcache.entity.timeout", "1");
        set("meta.localcache.entity.istimetolive", "true");
        // Switches to an account that has no earlier entries in this test.
        rc.setAccountId("acct3");
        cache = fresh();
        call(cache, "putBizAppNumber", "bill_t", "app1");
        // In time-to-live mode the read at 0.7 s does not extend the entry, so at 1.4 s it is
        // already past 1 s from the write.
        Thread.sleep(700);
        assertEquals("app1", call(cache, "getBizAppNumber", "bill_t"));
        Thread.sleep(700);
        assertNull(call(cache, "getBizAppNumber", "bill_t"));
    }

    /**
     * Takes the first declared method with a matching name and argument count, without checking
     * parameter types. It invokes it with a null receiver, so only static methods work.
     * setAccessible lets it reach non-public members. If no method matches, it throws
     * NoSuchMethodException.
     */
    private static Object call(Class<?> type, String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // Loads both cache classes anew, so they read their settings again.
    private static Class<?> fresh() throws ClassNotFoundException {
        // The child loader defines, from the parent's class bytes, every class whose name starts
        // with "kd.bos.entity.EntityMetadataLocal", which gives those classes new static state.
        // Every other class is delegated to the parent, so MainEntityType, RequestContext and
        // CacheFactory stay shared. That sharing is why assertSame against dt and the
        // merged-region lookup both work.
        ClassLoader parent = EntityMetadataLocalCacheTest.class.getClassLoader();
        return Class.forName("kd.bos.entity.EntityMetadataLocalCache", true, new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Returns a class this loader already defined, because defining the same name
                // twice in one loader fails.
                Class<?> c = findLoadedClass(name);
                if (c != null || !name.startsWith("kd.bos.entity.EntityMetadataLocal")) {
                    return c != null ? c : super.loadClass(name, resolve);
                }
                // Reads the class bytes as a resource from the parent loader.
                try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        });
    }
}
