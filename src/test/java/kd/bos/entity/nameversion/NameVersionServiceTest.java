/*
 * Tests NameVersionService against an in-memory H2 database in SQL Server mode. Each basedata
 * record has dated, enable-flagged name versions in a "_nv" table and localized names in "_nv_L".
 * The service picks the version valid on a date, searches versions by name, rewrites name filters
 * into id filters, corrects cached key lists, redraws versioned fields on a bill when its date
 * changes, and does nothing when switched off. setUp builds the tables once, along with nv_grp,
 * nv_mat (which refers to nv_grp) and the bill nv_bill dated by bizdate. Before each test,
 * context() puts both basedata types into the metadata cache.
 */
package kd.bos.entity.nameversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.EntryPageInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IUpdateView;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.lang.Lang;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;

class NameVersionServiceTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes, so
     * later queries see the rows.
     */
    private static final String URL = "jdbc:h2:mem:nvtest;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

    private static final NameVersionService nvs = NameVersionService.getInstance();

    private static BasedataEntityType grp, mat;

    private static BillEntityType bill;

    @BeforeAll
    static void setUp() throws Exception {
        // Points the route key "nvtest", which every type sets, at the H2 URL.
        System.setProperty("db.url.nvtest", URL);
        try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
            // Each entity gets a main table, a "_nv" version table and a "_nv_L" localized-name
            // table.
            for (String t : new String[] {"t_nv_grp", "t_nv_mat", "t_nv_cfg"}) {
                st.execute("create table " + t + " (FID bigint, FName varchar(50))");
                st.execute("create table " + t + "_nv (FEntryID bigint, FID bigint, FName varchar(50),"
                    + " FStartDate datetime, FEndDate datetime, FEnable char(1))");
                st.execute("create table " + t + "_nv_L (FEntryID bigint, FLocaleID varchar(10), FName varchar(50))");
            }
            st.execute("insert into t_nv_grp values (100, 'Fasteners')");
            st.execute("insert into t_nv_cfg values (7, 'Cfg')");
            st.execute("insert into t_nv_cfg_nv values (71, 7, 'Cfg A', '2020-01-01', '2020-12-31', '1')");
            st.execute("insert into t_nv_mat values (1, 'Bolt M8'), (2, 'Nut'), (3, 'Washer')");
            st.execute("insert into t_nv_grp_nv values (1001, 100, 'Fixings', '2020-01-01', '2020-12-31', '1')");
            // Material 1 has an enabled 2020 version (11), a disabled 2021 version (12) and an
            // enabled version from midday on 2021-01-01 to 2099 (13). Material 2 has only the
            // first half of 2020 (21). Material 3 has no versions.
            st.execute("insert into t_nv_mat_nv values (11, 1, 'Bolt A', '2020-01-01', '2020-12-31', '1'),"
                + " (12, 1, 'Bolt X', '2021-01-01', '2021-12-31', '0'),"
                + " (13, 1, 'Bolt B', '2021-01-01 12:00:00', '2099-12-31', '1'),"
                + " (21, 2, 'Nut Old', '2020-01-01', '2020-06-30', '1')");
            // Entry 13 has no zh_CN row: its zh_CN name comes from the entry table.
            st.execute("insert into t_nv_mat_nv_L values (11, 'zh_CN', 'Bolt A'), (11, 'en_US', 'Bolt A en'),"
                + " (13, 'en_US', 'Bolt B en')");
        }
        grp = basedata("nv_grp", null);
        mat = basedata("nv_mat", grp);
        bill = new BillEntityType();
        bill.setName("nv_bill");
        // The bill's version date comes from its bizdate field.
        bill.setVersionControl("bizdate");
        bill.addProperty(named(new LongProp(true), "id"));
        bill.addProperty(new DynamicSimpleProperty("bizdate", Date.class));
        bill.addProperty(ref("material", mat));
        EntryType entry = new EntryType();
        entry.setName("entry");
        entry.addProperty(ref("entmat", mat));
        bill.addProperty(entry("entry", entry));
    }

    @BeforeEach
    void context() throws Exception {
        RequestContext.getOrCreate().setAccountId("nvacct");
        RequestContext.getOrCreate().setLang(Lang.zh_CN);
        // The metadata cache the service reads is package-private.
        Method put = Class.forName("kd.bos.entity.EntityMetadataLocalCache")
            .getDeclaredMethod("putDataEntityType", MainEntityType.class);
        put.setAccessible(true);
        put.invoke(null, grp);
        put.invoke(null, mat);
    }

    @Test
    void versionedNamesReachRecordsAndBillRows() {
        DynamicObject m1 = material(1L, "Bolt M8");
        // On 2020-06-15 the name comes from entry 11 and the group's name from entry 1001.
        DynamicObject v = nvs.getNameVersionData(m1, date("2020-06-15"));
        assertEquals("Bolt A", v.getString("name"));
        assertEquals("Fixings", v.getDynamicObject("group").getString("name"));
        // The original record is left unchanged, and a versioned copy is returned.
        assertEquals("Bolt M8", m1.getString("name"));
        assertEquals("Fasteners", m1.getDynamicObject("group").getString("name"));
        // Only the own name has a version in 2022.
        v = nvs.getNameVersionData(m1, date("2022-03-01"));
        assertEquals("Bolt B", v.getString("name"));
        // The group has no 2022 version, so the copy reuses the original group object.
        assertSame(m1.getDynamicObject("group"), v.getDynamicObject("group"));
        // With no version on that date, the input object itself is returned.
        assertSame(m1, nvs.getNameVersionData(m1, date("2019-01-01")));

        DynamicObject b = new DynamicObject(bill);
        DynamicObject row = b.getDynamicObjectCollection("entry").addNew();
        // A row whose bill has no bizdate gets the record back unchanged.
        assertSame(m1, nvs.getNameVersionData(m1, row));
        b.set("bizdate", date("2020-06-15"));
        // After bizdate is set, assigning the material to the row stores the versioned name.
        row.set("entmat", m1);
        assertEquals("Bolt A", row.getDynamicObject("entmat").getString("name"));
        // Loading the header field applies versions too, including the nested group name.
        bill.getProperty("material").loadValue(b, m1);
        assertEquals("Fixings", b.getDynamicObject("material").getDynamicObject("group").getString("name"));
        assertEquals("Bolt A", nvs.getNameVersionData(m1, row).getString("name"));
    }

    @Test
    void versionsAreFoundByDateAndName() {
        // date() gives 08:00, which falls inside entry 11's range.
        NameVersionEntry e = nvs.getNameByDate("nv_mat", 1L, date("2020-06-15"));
        assertEquals("Bolt A en", e.getName().getItem("en_US"));
        // Entry 12 comes first but is disabled; entry 13 starts later that day.
        e = nvs.getNameByDate("nv_mat", 1L, date("2021-01-01"));
        // There is no zh_CN row for entry 13, so its zh_CN name comes from the entry table, while
        // en_US comes from _nv_L.
        assertEquals("Bolt B", e.getName().getItem("zh_CN"));
        assertEquals("Bolt B en", e.getName().getItem("en_US"));
        assertNull(nvs.getNameByDate("nv_mat", 1L, date("2019-12-31")));
        // Material 3 has no version rows, so the lookup returns null.
        assertNull(nvs.getNameByDate("nv_mat", 3L, date("2020-06-15")));

        // Searches every enabled version regardless of date. Matching ignores case, and the
        // disabled "Bolt X" never appears.
        assertEquals("Bolt A,Bolt B", all(CompareTypeEnum.LIKE, "%bolt%"));
        assertEquals("Nut Old", all(CompareTypeEnum.EQUAL, "NUT OLD"));
        assertEquals("Bolt A,Bolt B", all(CompareTypeEnum.NOTEQUAL, "nut old"));
        assertEquals("Nut Old", all(CompareTypeEnum.NOTLIKE, "BOLT"));
        assertEquals("Bolt A,Bolt B", all(CompareTypeEnum.LEFTLIKE, "bolt%"));
        assertEquals("Nut Old", all(CompareTypeEnum.RIGHTLIKE, "%OLD"));
        // The parts are not trimmed, so " Bolt B" matches nothing.
        assertEquals("Nut Old", all(CompareTypeEnum.IN, "[nut, Bolt B]"));

        // On 2020-03-01 an empty LIKE returns every version valid that day, which is Bolt A and
        // Nut Old.
        assertEquals("Bolt A,Nut Old", names(nvs.getContainNameByDate("nv_mat", date("2020-03-01"),
            CompareTypeEnum.LIKE, "")));
        assertEquals("Bolt B", names(nvs.getContainNameByDate("nv_mat", date("2021-01-01"),
            CompareTypeEnum.LIKE, "bolt")));
        // A null date gives null, and so does an entity without name versioning.
        assertNull(nvs.getContainNameByDate("nv_mat", null, CompareTypeEnum.LIKE, "bolt"));
        assertNull(nvs.getContainNameByDate("nv_none", date("2020-03-01"), CompareTypeEnum.LIKE, "bolt"));
    }

    @Test
    void nameFiltersAreRewrittenToIds() {
        QFilter eq = new QFilter("name", "=", "bolt a");
        QFilter in = new QFilter("name", "in", Arrays.asList("Nut Old", "Bolt B"));
        QFilter upperIn = new QFilter("name", "IN", "Nut Old");
        QFilter number = new QFilter("number", "=", "Bolt A");
        nvs.convertBDFilter(mat, new QFilter[] {eq, in, upperIn, number}, date("2020-03-01"));
        // "bolt a" matches entry 11, which is valid on that date, so the filter becomes an id
        // filter.
        assertEquals("id = 1", eq.toString());
        // The IN filter keeps its original condition and ORs in the id of the matching valid
        // version. Nut Old is material 2. Bolt B is not valid until 2021.
        assertEquals("name in [Nut Old, Bolt B] or id = 2", in.toString());
        // The upper-case "IN" and the filter on number are left as they were.
        assertEquals("name IN Nut Old", upperIn.toString());
        assertEquals("number = Bolt A", number.toString());
        QFilter noDate = new QFilter("name", "=", "bolt a");
        nvs.convertBDFilter(mat, new QFilter[] {noDate}, null);
        // With a null date, no filter is rewritten.
        assertEquals("name = bolt a", noDate.toString());
    }

    @Test
    void staleCachedKeysAreDropped() {
        DataEntityCacheManager cache = new DataEntityCacheManager(nvs.getDataEntityType("nv_mat"));
        QFilter[] all = {new QFilter("nh$id", "is not null", "")};
        // Caches three keys for an all-rows filter. Key 99 has no row.
        cache.putCachePks(all, new Object[] {1L, 2L, 99L});
        // The first search finds the cached list holds a missing key and drops it.
        assertEquals(3, nvs.getAllContainName("nv_mat", CompareTypeEnum.LIKE, "").length);
        assertNull(cache.getCachePks(all));
        // The next search caches only the keys that exist, 1 and 2.
        assertEquals(3, nvs.getAllContainName("nv_mat", CompareTypeEnum.LIKE, "").length);
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(cache.getCachePks(all)));
    }

    @Test
    void dateChangeRedrawsVersionedFields() {
        List<String> calls = new ArrayList<>();
        // Records property name, row and parent row for each redraw request.
        IUpdateView view = (p, o, row, parentRow) -> calls.add(p.getName() + ":" + row + ":" + parentRow);
        // A proxy model whose getService returns the recording view and whose getEntryPageInfo
        // returns a page info built with 10. Every other call is recorded by name and returns
        // null.
        IDataModel model = (IDataModel)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IDataModel.class}, (proxy, m, args) -> {
                switch (m.getName()) {
                    case "getService":
                        return view;
                    case "getEntryPageInfo":
                        return new EntryPageInfo(10);
                    default:
                        calls.add(m.getName());
                        return null;
                }
            });
        DynamicObject b = new DynamicObject(bill);
        b.set("material", material(2L, "Nut"));
        b.getDynamicObjectCollection("entry").addNew().set("entmat", material(3L, "Washer"));
        b.getDynamicObjectCollection("entry").addNew();
        b.getDynamicObjectCollection("entry").addNew().set("entmat", material(1L, "Bolt M8"));
        nvs.refreshValueOnDateChanged(bill, b, model);
        // The header field is reported with row -1. Entry rows 0 and 2 are reported as 10 and 12,
        // and the empty row 1 is skipped. All of it sits between beginInit and endInit.
        assertEquals("[beginInit, material:-1:-1, entmat:10:-1, entmat:12:-1, endInit]", calls.toString());

        calls.clear();
        // Without a version date field nothing is redrawn. The shared static bill is restored in
        // the finally block.
        bill.setVersionControl(null);
        try {
            nvs.refreshValueOnDateChanged(bill, b, model);
        } finally {
            bill.setVersionControl("bizdate");
        }
        assertEquals("[]", calls.toString());
    }

    @Test
    void configuredEntityNeedsNoMetadata() {
        // Listed in NameVersionConfig_SVC.xml
        assertTrue(nvs.enableNameVersionControl("nv_cfg"));
        // The data entity type comes from the configured class CfgVersion, not from cached
        // metadata.
        assertEquals(CfgVersion.class, ((DataEntityType)nvs.getDataEntityType("nv_cfg")).getClrType());
        assertEquals("Cfg A", nvs.getNameByDate("nv_cfg", 7L, date("2020-06-15")).getName().getItem("zh_CN"));
        assertEquals("Cfg A", names(nvs.getContainNameByDate("nv_cfg", date("2020-06-15"), CompareTypeEnum.LIKE, "cfg")));
        assertEquals(1, nvs.getAllContainName("nv_cfg", CompareTypeEnum.EQUAL, "cfg a").length);
        assertFalse(nvs.enableNameVersionControl("nv_none"));
    }

    /**
     * Maps the configured versions to t_nv_cfg on route nvtest. Entry list items are typed as
     * CfgVersionEntry, which is mapped to t_nv_cfg_nv.
     */
    @DataEntityTypeAttribute(tableName = "t_nv_cfg", dbRouteKey = "nvtest")
    public static class CfgVersion extends NameVersion {
        @Override
        @CollectionPropertyAttribute(name = "EntryList", collectionItemPropertyType = CfgVersionEntry.class)
        public List<NameVersionEntry> getEntryList() {
            return super.getEntryList();
        }
    }

    @DataEntityTypeAttribute(tableName = "t_nv_cfg_nv")
    public static class CfgVersionEntry extends NameVersionEntry {
    }

    @Test
    void switchedOffChangesNothing() {
        DynamicObject m1 = material(1L, "Bolt M8");
        // Setting the property to "false" turns versioning off, so the service returns its input
        // or null.
        System.setProperty("basedata.enablenameversion", "false");
        try {
            assertSame(m1, nvs.getNameVersionData(m1, date("2020-06-15")));
            assertFalse(nvs.enableNameVersionControl("nv_mat"));
            assertNull(nvs.getNameByDate("nv_mat", 1L, date("2020-06-15")));
            assertNull(nvs.getAllContainName("nv_mat", CompareTypeEnum.LIKE, "bolt"));
            DynamicObject b = new DynamicObject(bill);
            b.set("bizdate", date("2020-06-15"));
            b.set("material", m1);
            // With versioning off, assigning the material to a dated bill stores the same object.
            assertSame(m1, b.get("material"));
            // "TRUE" turns versioning back on at once, so the value is read at each call and its
            // case is ignored.
            System.setProperty("basedata.enablenameversion", "TRUE");
            assertEquals("Bolt A", nvs.getNameVersionData(m1, date("2020-06-15")).getString("name"));
        } finally {
            System.clearProperty("basedata.enablenameversion");
        }
    }

    private static String all(CompareTypeEnum compareType, String value) {
        return names(nvs.getAllContainName("nv_mat", compareType, value));
    }

    /**
     * Joins the current-locale names in sorted order, so the results do not depend on query order.
     */
    private static String names(NameVersionEntry[] entries) {
        return Arrays.stream(entries).map(e -> e.getName().getLocaleValue()).sorted().collect(Collectors.joining(","));
    }

    /**
     * Builds a material with the given id and base name, linked to group 100 "Fasteners".
     */
    private static DynamicObject material(long id, String name) {
        DynamicObject g = new DynamicObject(grp);
        g.set("id", 100L);
        g.set("name", "Fasteners");
        DynamicObject m = new DynamicObject(mat);
        m.set("id", id);
        m.set("name", name);
        m.set("group", g);
        return m;
    }

    /**
     * Builds a name-versioned basedata on route nvtest with table "t_<name>", optionally with a
     * group reference. It adds an entry "name$version" whose alias "t_<name>_nv" names the version
     * table.
     */
    private static BasedataEntityType basedata(String name, BasedataEntityType group) {
        BasedataEntityType t = new BasedataEntityType();
        t.setName(name);
        t.setAlias("t_" + name);
        t.setDBRouteKey("nvtest");
        t.setEnableNameVersion(true);
        t.addProperty(named(new LongProp(true), "id"));
        t.addProperty(new DynamicSimpleProperty("name", String.class));
        if (group != null) {
            t.addProperty(ref("group", group));
        }
        EntryType versions = new EntryType();
        versions.setName("name$version");
        versions.setAlias("t_" + name + "_nv");
        t.addProperty(entry("name$version", versions));
        return t;
    }

    private static BasedataProp ref(String name, BasedataEntityType type) {
        BasedataProp p = named(new BasedataProp(), name);
        p.setComplexType(type);
        p.setBaseEntityId(type.getName());
        return p;
    }

    private static EntryProp entry(String name, DynamicObjectType itemType) {
        EntryProp p = named(new EntryProp(), name);
        p.setItemType(itemType);
        return p;
    }

    private static <P extends DynamicProperty> P named(P p, String name) {
        p.setName(name);
        return p;
    }

    /**
     * Dates are taken at 08:00 local time, which sets where they fall against start times such as
     * the midday start of entry 13.
     */
    private static Date date(String day) {
        return Timestamp.valueOf(day + " 08:00:00");
    }
}
