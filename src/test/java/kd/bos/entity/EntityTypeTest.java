/*
 * Tests how entity types initialize. endInit resolves basedata and bill references against types
 * served by a stub MetadataService, adds derived "_id" fields, builds entity and field
 * dictionaries, and records the referenced versions that checkRefEntityVer compares later. It also
 * covers sub-entity types, cache flags, search keys, inheritance, permission lookup and clone.
 * Each test gets a random account and its own stub, which answers from the metas and versions
 * maps. Only entities written there through store() can be resolved. The builders type, prop, bd
 * and basedata assemble the types in memory.
 */
package kd.bos.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntityTreeNode;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.fulltext.FullTextIndex;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.util.ConfigurationUtil;

class EntityTypeTest {
    /**
     * Entity number to XML, as written by store(). For any number not stored, the stub returns
     * null.
     */
    private final Map<String, String> metas = new HashMap<>();
    /**
     * The stub returns this whole map whatever numbers are asked for. Tests change it directly to
     * simulate a changed or vanished referenced version.
     */
    private final Map<String, String> versions = new HashMap<>();

    @BeforeEach
    void setUp() {
        // A new account per test, so each test has its own metadata cache region.
        RequestContext.getOrCreate().setAccountId(UUID.randomUUID().toString());
        // The anonymous service reads this test instance's maps, so changes made later in a test
        // are seen by the next lookup.
        ServiceFactory.register(MetadataService.class, new MetadataService() {
            public Map<String, String> batchLoadRuntimeMetadataVersion(Set<String> numbers) {
                return versions;
            }

            public String loadRuntimeMetadata(String number) {
                return metas.get(number);
            }
        });
    }

    /**
     * Sets the version before serializing, so the served XML carries the same version that the
     * versions map reports.
     */
    private void store(MainEntityType type, String version) {
        type.setVersion(version);
        metas.put(type.getName(), EntityItemTypes.toXmlString(type));
        versions.put(type.getName(), version);
    }

    /**
     * Every type gets a primary-key LongProp "id" with alias "fid".
     */
    private static <T extends EntityType> T type(T type, String name) {
        type.setName(name);
        type.addProperty(prop(new LongProp(true), "id", "fid"));
        return type;
    }

    private static <T extends DynamicProperty> T prop(T prop, String name, String alias) {
        prop.setName(name);
        prop.setAlias(alias);
        return prop;
    }

    private static <T extends BasedataProp> T bd(T prop, String name, String alias, String entity) {
        prop.setBaseEntityId(entity);
        prop.setDisplayName(new LocaleString("zh_CN", name));
        return prop(prop, name, alias);
    }

    /**
     * A basedata type with id, number, name and remark. Tests use remark to see whether fields
     * that were not requested are left out.
     */
    private static BasedataEntityType basedata(String name) {
        BasedataEntityType type = type(new BasedataEntityType(), name);
        type.addProperty(prop(new TextProp(), "number", "fnumber"));
        type.addProperty(prop(new TextProp(), "name", "fname"));
        type.addProperty(prop(new TextProp(), "remark", "fremark"));
        return type;
    }

    private static Set<String> names(EntityType type) {
        return type.getProperties().stream().map(p -> p.getName()).collect(Collectors.toSet());
    }

    /**
     * Stores bd_cust (version c1) and bill_src (s1), then builds bill_x without storing it. bill_x
     * has customer pointing to bd_cust, srcbill pointing to bill_src, and an entry whose ecust
     * also points to bd_cust. The reference list asks for "number" from bd_cust and no extra field
     * from bill_src.
     */
    private BillEntityType bill() {
        store(basedata("bd_cust"), "c1");
        BillEntityType src = type(new BillEntityType(), "bill_src");
        store(src, "s1");
        BillEntityType bill = type(new BillEntityType(), "bill_x");
        bill.addProperty(bd(new BasedataProp(), "customer", "fcustomerid", "bd_cust"));
        RefBillProp ref = prop(new RefBillProp(), "srcbill", null);
        ref.setBillEntityId("bill_src");
        bill.addProperty(ref);
        EntryType entry = type(new EntryType(), "entry");
        entry.addProperty(bd(new BasedataProp(), "ecust", "fecustid", "bd_cust"));
        EntryProp entryProp = prop(new EntryProp(), "entry", null);
        entryProp.setItemType(entry);
        bill.addProperty(entryProp);
        bill.getRefPropTypes().add(new RefPropType("bd_cust", "number"));
        bill.getRefPropTypes().add(new RefPropType("bill_src", ""));
        return bill;
    }

    @Test
    void endInitResolvesReferencesAndBuildsDictionaries() {
        BillEntityType bill = bill();
        bill.endInit();

        BasedataProp customer = (BasedataProp) bill.getProperty("customer");
        // The resolved customer type holds id, number and name but not remark, which was never
        // requested.
        assertEquals(new HashSet<>(Arrays.asList("id", "number", "name")), names((EntityType) customer.getComplexType()));
        // endInit adds "customer_id" as a LongProp. It takes the basedata field's alias and is not
        // a primary key. The basedata field then links to it as its id property.
        DynamicProperty customerId = bill.getProperty("customer_id");
        assertTrue(customerId instanceof LongProp);
        assertEquals("fcustomerid", customerId.getAlias());
        assertFalse(((LongProp) customerId).isPrimaryKey());
        assertSame(customerId, customer.getRefIdProp());
        RefBillProp ref = (RefBillProp) bill.getProperty("srcbill");
        assertEquals("bill_src", ref.getComplexType().getName());
        // srcbill had a null alias, and its derived id field is marked as not stored in the
        // database.
        assertTrue(bill.getProperty("srcbill_id").isDbIgnore());
        EntryType entry = (EntryType) bill.getAllEntities().get("entry");
        assertNotNull(((BasedataProp) entry.getProperty("ecust")).getComplexType());
        assertNotNull(entry.getProperty("ecust_id"));
        // The reference list is discarded once endInit has used it.
        assertNull(bill.getRefPropTypes());

        // Entities are listed as the main type first and then the entry. Fields exclude ids and
        // the entry property itself, in the order shown.
        assertEquals(Arrays.asList("bill_x", "entry"), Arrays.asList(bill.getAllEntities().keySet().toArray()));
        assertEquals(Arrays.asList("customer", "customer_id", "srcbill_id", "ecust", "ecust_id"),
            Arrays.asList(bill.getAllFields().keySet().toArray()));
        // The primary-key list holds the main id followed by the entry id.
        assertEquals(Arrays.asList(bill.getProperty("id"), entry.getProperty("id")), bill.getPkList());
        // findProperty reaches into the entry and ignores case.
        assertSame(entry.getProperty("ecust"), bill.findProperty("ECUST"));
        // The versions recorded during endInit match the stub's map, so the check passes.
        assertTrue(bill.checkRefEntityVer());

        // The sub type keeps id plus customer and its id field, and the copied basedata field
        // points to the copied id field. A second call with the same list returns the same
        // instance.
        MainEntityType sub = (MainEntityType) bill.createSubEntityType(Arrays.asList("customer"));
        assertEquals(new HashSet<>(Arrays.asList("id", "customer", "customer_id")), names(sub));
        assertSame(sub.getProperty("customer_id"), ((BasedataProp) sub.getProperty("customer")).getRefIdProp());
        assertSame(sub, bill.createSubEntityType(Arrays.asList("customer")));
    }

    @Test
    void itemClassFlexAndMultiBasedataFields() {
        store(basedata("bd_a"), "a1");
        store(basedata("bd_b"), "b1");
        BillEntityType bill = type(new BillEntityType(), "bill_i");
        ItemClassTypeProp typeProp = prop(new ItemClassTypeProp(), "itemtype", "fitemtype");
        // The item class type field lists two candidate basedata entities.
        typeProp.getBaseEntityIds().addAll(Arrays.asList("bd_a", "bd_b"));
        bill.addProperty(typeProp);
        BasedataProp material = bd(new BasedataProp(), "material", "fmaterialid", "bd_a");
        bill.addProperty(material);
        FlexProp flex = bd(new FlexProp(), "aux", null, null);
        // The flex field is tied to material, which records it as a relation-controlled field.
        flex.setBasePropertyKey("material");
        MainEntityType flexType = type(new MainEntityType(), "flex_aux");
        flexType.addProperty(prop(new TextProp(), "color", "fcolor"));
        flex.setFlexDataType(flexType);
        bill.addProperty(flex);
        EntryType entry = type(new EntryType(), "entry");
        // The item class field has no base entity of its own. Its type comes from the field named
        // by typePropName.
        ItemClassProp item = bd(new ItemClassProp(), "item", "fitemid", null);
        item.setTypePropName("itemtype");
        entry.addProperty(item);
        EntryProp entryProp = prop(new EntryProp(), "entry", null);
        entryProp.setItemType(entry);
        bill.addProperty(entryProp);
        MulBasedataProp tags = prop(new MulBasedataProp(), "tags", null);
        DynamicObjectType tagType = new DynamicObjectType("tags");
        // A multi-basedata field's item type holds one basedata field that points to bd_b.
        tagType.addProperty(bd(new BasedataProp(), "fbasedataid", "fbasedataid", "bd_b"));
        tags.setItemType(tagType);
        bill.addProperty(tags);
        bill.getRefPropTypes().add(new RefPropType("bd_a", "number"));
        bill.getRefPropTypes().add(new RefPropType("bd_b", "number"));
        // Stored and copied through JSON before endInit, so the served XML copy and the JSON copy
        // both resolve references by themselves.
        store(bill, "i1");
        MainEntityType fromJson = (MainEntityType) EntityItemTypes.fromJsonString(EntityItemTypes.toJsonString(bill));
        bill.endInit();
        fromJson.endInit();

        // After endInit the item class type field resolves to bd_b.
        assertEquals("bd_b", typeProp.getItemType().getName());
        assertSame(flex.getFlexDataType(), flex.getComplexType());
        assertTrue(bill.getProperty("aux_id").isDbIgnore());
        assertEquals(Arrays.asList(flex), material.getRelationControlledProp());
        assertEquals("fitemid", entry.getProperty("item_id").getAlias());
        // The entry's item class field refers to a field on the parent type, and this flag records
        // that.
        assertTrue(entry.isRefParentProperty());
        assertEquals("bd_b", tags.getComplexType().getName());
        assertNotNull(tagType.getProperty("fbasedataid_id"));
        // Served as XML or read from JSON, the type resolves the same.
        for (MainEntityType copy : Arrays.asList(EntityMetadataCache.getDataEntityType("bill_i"), fromJson)) {
            assertEquals("bd_b", ((ItemClassTypeProp) copy.getProperty("itemtype")).getItemType().getName());
            assertEquals("flex_aux", ((FlexProp) copy.getProperty("aux")).getComplexType().getName());
            // Tree node ids include "aux.color", taken from the flex data type.
            List<Object> nodes = copy.createEntityTreeNodes(new EntityTreeNode("", "", null, null, false, false, null,
                null), false, true).stream().map(m -> m.get("id")).collect(Collectors.toList());
            assertTrue(nodes.contains("aux.color"), nodes::toString);
        }
    }

    @Test
    void servedBasedataReferringToEachOtherBothLoad() {
        // Two basedata types refer to each other. Both are stored before either is loaded.
        BasedataEntityType cust = basedata("bd_cust2");
        cust.addProperty(bd(new BasedataProp(), "group", "fgroupid", "bd_grp2"));
        cust.getRefPropTypes().add(new RefPropType("bd_grp2", "number"));
        store(cust, "c1");
        BasedataEntityType grp = basedata("bd_grp2");
        grp.addProperty(bd(new BasedataProp(), "leader", "fleaderid", "bd_cust2"));
        grp.getRefPropTypes().add(new RefPropType("bd_cust2", "number"));
        store(grp, "g1");
        // Loading either one resolves the other and adds its id field, so the mutual reference
        // does not stop the load.
        assertNotNull(EntityMetadataCache.getDataEntityType("bd_cust2").getProperty("group_id"));
        assertNotNull(EntityMetadataCache.getDataEntityType("bd_grp2").getProperty("leader_id"));
        // The served type's cache flag describes its resolved references, as for one initialized in memory.
        BasedataEntityType same = basedata("bd_cust2");
        same.addProperty(bd(new BasedataProp(), "group", "fgroupid", "bd_grp2"));
        same.getRefPropTypes().add(new RefPropType("bd_grp2", "number"));
        same.setVersion("c1");
        same.endInit();
        String served = EntityMetadataCache.getDataEntityType("bd_cust2").getCacheFlag();
        // putDataEntityType sets the cache flag on the in-memory copy before the two flags are
        // compared.
        EntityMetadataLocalCache.putDataEntityType(same);
        assertEquals(same.getCacheFlag(), served);
    }

    @Test
    void checkRefEntityVerComparesRecordedVersions() {
        BillEntityType bill = bill();
        // Before endInit no versions are recorded, so the check fails.
        assertFalse(bill.checkRefEntityVer());
        bill.endInit();
        assertTrue(bill.checkRefEntityVer());
        // A changed version fails the check, and so does a version that is gone from the service.
        versions.put("bd_cust", "c2");
        assertFalse(bill.checkRefEntityVer());
        versions.remove("bd_cust");
        assertFalse(bill.checkRefEntityVer());
    }

    @Test
    void referenceLookupModes() {
        // Batch (default): references to one entity are merged; a self reference is the type itself.
        BillEntityType bill = bill();
        // A second reference to bd_cust asks for remark. In batch mode it is merged with the
        // first, so remark appears.
        bill.getRefPropTypes().add(new RefPropType("bd_cust", "remark"));
        // bd_none is never stored, so its field gets no complex type and no "lost_id" is added.
        bill.addProperty(bd(new BasedataProp(), "lost", "flostid", "bd_none"));
        bill.getRefPropTypes().add(new RefPropType("bd_none", "number"));
        bill.endInit();
        assertTrue(names((EntityType) ((BasedataProp) bill.getProperty("customer")).getComplexType()).contains("remark"));
        assertNull(((BasedataProp) bill.getProperty("lost")).getComplexType());
        assertNull(bill.getProperty("lost_id"));

        BasedataEntityType tree = basedata("bd_tree");
        tree.addProperty(bd(new ParentBasedataProp(), "parent", "fparentid", "bd_tree"));
        tree.getRefPropTypes().add(new RefPropType("bd_tree", "number"));
        tree.endInit();
        // A self reference resolves to the type itself.
        assertSame(tree, ((BasedataProp) tree.getProperty("parent")).getComplexType());
        // With no versions served at all the check still passes, so the self reference is not
        // among the checked references.
        versions.clear();
        assertTrue(tree.checkRefEntityVer());

        // Per reference: a later reference to the same entity replaces an earlier one.
        System.setProperty("base.refentity.batch.enable", "false");
        try {
            BillEntityType bill2 = bill();
            // Inserted at index 0, so the "number" reference comes later and replaces it when
            // lookups are done per reference. Remark is then missing.
            bill2.getRefPropTypes().add(0, new RefPropType("bd_cust", "remark"));
            bill2.endInit();
            assertFalse(names((EntityType) ((BasedataProp) bill2.getProperty("customer")).getComplexType()).contains("remark"));
        } finally {
            System.clearProperty("base.refentity.batch.enable");
        }
    }

    @Test
    void subTypesPerInstanceOrInSharedLruCache() {
        BasedataEntityType a = basedata("bd_a");
        BasedataEntityType b = basedata("bd_a");
        // a is unmodifiable, and the sub type it creates is too.
        a.setUnmodifiable(true);
        List<String> props = Arrays.asList("remark");
        MainEntityType sub = (MainEntityType) a.createSubEntityType(props);
        assertEquals(new HashSet<>(Arrays.asList("id", "number", "name", "remark")), names(sub));
        assertTrue(sub.isUnmodifiable());
        // With the LRU size unset, each instance keeps its own sub types, so b builds another one.
        assertNotSame(sub, b.createSubEntityType(props));
        // With a size of 2, sub types are shared through an LRU cache across instances of the same
        // entity, so a and b return the same one.
        ConfigurationUtil.setProperty("mainentitytype.subentitytypecache.LRU.subsize", "2");
        try {
            assertSame(a.createSubEntityType(props), b.createSubEntityType(props));
            // The shared cache still answers without a request context, and "bd_c" gets a type of
            // its own name rather than a cached "bd_a" one.
            RequestContext.remove();
            a.createSubEntityType(props);
            assertEquals("bd_c", basedata("bd_c").createSubEntityType(props).getName());
        } finally {
            // Setting the size back to 0 restores per-instance caching, so a again returns the sub
            // type it built first.
            ConfigurationUtil.setProperty("mainentitytype.subentitytypecache.LRU.subsize", "0");
        }
        assertSame(sub, a.createSubEntityType(props));
    }

    @Test
    void basedataSearchKeyIndexFieldsCacheFlagAndTree() {
        BasedataEntityType master = type(new BasedataEntityType(), "bd_master");
        // The master's number property is "code", which the search key uses later.
        master.setNumberProperty("code");
        master.addProperty(prop(new TextProp(), "code", "fcode"));
        store(master, "m1");
        BasedataEntityType bd = basedata("bd_x");
        bd.addProperty(bd(new MasterBasedataProp(), "masterid", "fmasterid", "bd_master"));
        bd.setMasteridPropName("masterid");
        bd.getRefPropTypes().add(new RefPropType("bd_master", "code"));
        bd.setVersion("v1");

        // The default full-index fields are number and name. Adding a FullTextIndex makes its
        // comma-separated names the field set.
        assertEquals(new HashSet<>(Arrays.asList("number", "name")), bd.getFullIndexFields());
        FullTextIndex index = new FullTextIndex();
        index.setFieldName("number,remark");
        bd.getFullTextIndexes().add(index);
        assertEquals(new HashSet<>(Arrays.asList("number", "remark")), bd.getFullIndexFields());

        // With MASTERIDTYPE_OTHER, the key stays "number" until endInit resolves the master. After
        // that it becomes "masterid.code". With MASTERIDTYPE_NONE it goes back to "number".
        bd.setMasteridType(BasedataEntityType.MASTERIDTYPE_OTHER);
        assertEquals("number", bd.getSearchNumberKey());
        bd.endInit();
        assertEquals("masterid.code", bd.getSearchNumberKey());
        bd.setMasteridType(BasedataEntityType.MASTERIDTYPE_NONE);
        assertEquals("number", bd.getSearchNumberKey());

        // Until createRefPropsHashValue runs, the cache flag is only the version. Afterwards it is
        // the version, "-", and the hash of the reference description string. With a null version
        // it is the hash alone.
        assertEquals("v1", bd.getCacheFlag());
        bd.createRefPropsHashValue(false);
        assertEquals("v1-" + "bd_x[masterid[0-id,1-code,bd_master]bd_x]".hashCode(), bd.getCacheFlag());
        bd.setVersion(null);
        assertEquals("" + "bd_x[masterid[0-id,1-code,bd_master]bd_x]".hashCode(), bd.getCacheFlag());

        EntityTreeNode root = new EntityTreeNode("bd_x", "X", null, null, false, false, null, null);
        // Node ids follow the property order, with the master's code placed before the derived
        // masterid_id.
        assertEquals(Arrays.asList("bd_x.id", "bd_x.number", "bd_x.name", "bd_x.remark", "bd_x.masterid.code", "bd_x.masterid_id"),
            bd.createEntityTreeNodes(root, false, true).stream().map(m -> m.get("id")).collect(Collectors.toList()));
    }

    @Test
    void inheritPermissionAndClone() throws Exception {
        MainEntityType type = type(new MainEntityType(), "bill_p");
        // The inherit path is a comma list, and matching is case-sensitive.
        type.setInheritPath("a,b");
        assertTrue(type.isInheritFrom("b"));
        assertFalse(type.isInheritFrom("B"));

        PermissionControlType cached = new PermissionControlType();
        // A cached permission type is returned as is. For an entity with none cached, repeated
        // calls still return the same instance.
        EntityMetadataLocalCache.putPermissionControlType("bill_p", cached);
        assertSame(cached, type.getPermissionControlType());
        MainEntityType other = type(new MainEntityType(), "bill_q");
        assertSame(other.getPermissionControlType(), other.getPermissionControlType());

        // The field dictionary is built before cloning. The clone keeps its own, so a field added
        // to the copy does not appear in the original.
        type.getAllFields();
        MainEntityType copy = (MainEntityType) type.clone();
        copy.addProperty(prop(new TextProp(), "extra", "fextra"));
        assertTrue(copy.getAllFields().containsKey("extra"));
        assertFalse(type.getAllFields().containsKey("extra"));
    }
}
