/*
 * Checks EntityItemTypes and DcxmlSerializer. An entity type written to XML and read back from a
 * string, a URL, JSON or a map must give the same XML again. endInit must add the basedata id
 * properties and resolve referenced types through the MetadataService registered in
 * ServiceFactory. Clone must copy a property deeply and unlink it, and each registered name must
 * be described. Locale texts are written and read either in full or in the binder's language,
 * unknown names fall back or fail, and simple values convert to their property types. type(),
 * customer() and bill() build one bill with a header field and an entry field on the same
 * basedata.
 */
package kd.bos.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.bizrule.OpBizRuleType;
import kd.bos.entity.operate.bizrule.OpBizRuleTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

class EntityItemTypesTest {

    /**
     * Each type gets its name, table alias "t_<name>" and a Long id on column fid; the round-trip
     * test finds that id as the primary key.
     */
    private static <T extends EntityType> T type(T type, String name) {
        type.setName(name);
        type.setAlias("t_" + name);
        LongProp id = new LongProp(true);
        id.setName("id");
        id.setAlias("fid");
        type.addProperty(id);
        return type;
    }

    /**
     * A required basedata field on bd_cust, shown by its number, with zh_CN and en_US captions.
     */
    private static BasedataProp customer(String name) {
        BasedataProp p = new BasedataProp();
        p.setName(name);
        p.setAlias("f" + name);
        p.setBaseEntityId("bd_cust");
        p.setDisplayProp("number");
        p.setMustInput(true);
        p.setDisplayName(new LocaleString("zh_CN", "客户"));
        p.getDisplayName().setItem("en_US", "Customer");
        return p;
    }

    private static BillEntityType bill() {
        BillEntityType bill = type(new BillEntityType(), "bill_j4");
        bill.setDBRouteKey("scm");
        bill.setBillNo("billno");
        bill.addProperty(customer("customer"));
        EntryType entry = type(new EntryType(), "entry");
        entry.addProperty(customer("ecust"));
        EntryProp entryProp = new EntryProp();
        entryProp.setName("entry");
        entryProp.setItemType(entry);
        bill.addProperty(entryProp);
        // The bill asks for the number and name of bd_cust.
        bill.getRefPropTypes().add(new RefPropType("bd_cust", "number,name"));
        return bill;
    }

    @Test
    void billTypeSurvivesXmlAndJsonRoundTrips() throws Exception {
        BasedataEntityType cust = type(new BasedataEntityType(), "bd_cust");
        cust.setNumberProperty("number");
        cust.setEnableNameVersion(true);
        for (String name : Arrays.asList("number", "name")) {
            TextProp p = new TextProp();
            p.setName(name);
            p.setAlias("f" + name);
            cust.addProperty(p);
        }
        String custXml = EntityItemTypes.toXmlString(cust);
        // Writing what was read gives the same text, so the customer type is stable through XML.
        assertEquals(custXml, EntityItemTypes.toXmlString(EntityItemTypes.fromXmlString(custXml)));
        RequestContext.getOrCreate().setAccountId(UUID.randomUUID().toString());
        // The registered service reports no versions and returns the XML above only for bd_cust.
        // So the bd_cust checked after endInit carries number as its number property and name
        // versions on, which only that XML sets.
        ServiceFactory.register(MetadataService.class, new MetadataService() {
            public Map<String, String> batchLoadRuntimeMetadataVersion(java.util.Set<String> numbers) {
                return new HashMap<>();
            }

            public String loadRuntimeMetadata(String number) {
                return "bd_cust".equals(number) ? custXml : null;
            }
        });

        BillEntityType bill = bill();
        String xml = EntityItemTypes.toXmlString(bill);
        String json = EntityItemTypes.toJsonString(bill);
        // The same XML is also read from a temporary file through its URL.
        Path file = Files.createTempFile("bill", ".xml");
        Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
        @SuppressWarnings("unchecked")
        Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
        // Four ways of reading: XML text, the file URL, JSON text and the map parsed from that
        // JSON.
        for (IDataEntityType t : Arrays.asList(EntityItemTypes.fromXmlString(xml),
                EntityItemTypes.fromXmlString(file.toUri().toURL()), EntityItemTypes.fromJsonString(json),
                EntityItemTypes.fromMap(map))) {
            // Written again, the copy gives the same text: every property came back.
            assertEquals(xml, EntityItemTypes.toXmlString(t));
            BillEntityType copy = (BillEntityType) t;
            assertEquals("billno", copy.getBillNo());
            assertEquals("scm", copy.getDBRouteKey());
            assertEquals("number,name", copy.getRefPropTypes().get(0).getProps());
            BasedataProp p = (BasedataProp) copy.getProperty("customer");
            // Reading sets each property's parent to the type that holds it.
            assertSame(copy, p.getParent());
            assertEquals("bd_cust", p.getBaseEntityId());
            assertTrue(p.isMustInput());
            assertEquals("Customer", p.getDisplayName().getItem("en_US"));
            assertTrue(copy.getPrimaryKey() instanceof LongProp);
            EntryType entry = (EntryType) ((EntryProp) copy.getProperty("entry")).getItemType();
            assertEquals("t_entry", entry.getAlias());

            copy.endInit();
            // endInit adds a Long customer_id beside the basedata field, and likewise ecust_id in
            // the entry.
            assertTrue(copy.getProperty("customer_id") instanceof LongProp);
            assertTrue(entry.getProperty("ecust_id") instanceof LongProp);
            BasedataEntityType ref = (BasedataEntityType) p.getComplexType();
            assertEquals("number", ref.getNumberProperty());
            assertTrue(ref.isEnableNameVersion());
        }
    }

    @Test
    void cloneGivesAnEqualUnlinkedProperty() {
        BillEntityType bill = bill();
        IDataEntityProperty p = bill.getProperty("entry");
        EntryProp c = (EntryProp) EntityItemTypes.clone(p);
        assertNotSame(p, c);
        // Equal JSON shows that the clone carries every property value.
        assertEquals(EntityItemTypes.toJsonString(p), EntityItemTypes.toJsonString(c));
        // The clone has no parent, unlike the property it came from.
        assertNull(c.getParent());
        EntryType entry = (EntryType) c.getItemType();
        assertNotSame(((EntryProp) p).getItemType(), entry);
        ((BasedataProp) entry.getProperty("ecust")).getDisplayName().setItem("zh_CN", "x");
        assertEquals("客户", ((BasedataProp) ((EntryType) ((EntryProp) p).getItemType()).getProperty("ecust"))
            .getDisplayName().getItem("zh_CN"));
    }

    @Test
    void everyRegisteredNameIsDescribed() throws Exception {
        // Reads the class's own source, so the test needs the project root as its working
        // directory.
        String src = new String(Files.readAllBytes(Paths.get("src/main/java/kd/bos/entity/EntityItemTypes.java")),
            StandardCharsets.UTF_8);
        // Each register(X.class) call gives a name X that must resolve to a type.
        Matcher m = Pattern.compile("register\\((\\w+)\\.class\\)").matcher(src);
        int count = 0;
        while (m.find()) {
            assertNotNull(EntityItemTypes.getDataEntityType(m.group(1)), m.group(1));
            count++;
        }
        // More than 90 matches must be found, so a pattern that matches almost nothing fails the
        // test.
        assertTrue(count > 90);
        assertNull(EntityItemTypes.getDataEntityType("NoSuchProp"));
    }

    private static OpBizRuleTypes rules() {
        OpBizRuleType rule = new OpBizRuleType();
        rule.setId("r1");
        rule.setAppliedRange(2);
        rule.setName(new LocaleString("zh_CN", "名称"));
        rule.getName().setItem("en_US", "Name");
        // 86400000 ms is one day after the epoch; the round trip must keep it exactly.
        return new OpBizRuleTypes(Collections.singletonList(rule), new Date(86400000L));
    }

    @Test
    void localeTextsAreAllOrOnlyTheBinderLanguage() throws Exception {
        DcxmlSerializer ser = new DcxmlSerializer(Arrays.asList(OrmUtils.getDataEntityType(OpBizRuleTypes.class),
            OrmUtils.getDataEntityType(OpBizRuleType.class)));
        // A new serializer's binder language is the current Lang.
        assertEquals(Lang.get().toString(), ser.getBinder().getLCId());
        ser.getBinder().setLCId("en_US");
        String xml = ser.serializeToString(rules(), null);
        // Not full: only the binder's en_US item is written.
        assertTrue(xml.contains("<Name><en_US>Name</en_US></Name>"), xml);
        ser.setIsLocaleValueFull(true);
        String full = ser.serializeToString(rules(), null);
        // Full: every item is written, with en_US first.
        assertTrue(full.contains("<Name><en_US>Name</en_US><zh_CN>名称</zh_CN></Name>"), full);

        OpBizRuleTypes back = (OpBizRuleTypes) ser.deserialize(DocumentHelper.parseText(full), null);
        // Reading the full text back with full on restores both items.
        assertEquals(rules().getRuleTypes().get(0).getName(), back.getRuleTypes().get(0).getName());
        assertEquals(2, back.getRuleTypes().get(0).getAppliedRange());
        assertEquals(86400000L, back.getCacheTime().getTime());
        ser.setIsLocaleValueFull(false);
        back = (OpBizRuleTypes) ser.deserializeFromString(full, null);
        // With full off, reading keeps only the en_US item.
        assertEquals(new LocaleString("en_US", "Name"), back.getRuleTypes().get(0).getName());
    }

    @Test
    void unknownNamesFallBackToTheDeclaredTypeOrFail() {
        // A binder that knows only the root and ignores case: items take the declared item type.
        DcxmlSerializer ser = new DcxmlSerializer(
            new ListDcxmlBinder(true, Arrays.asList(OrmUtils.getDataEntityType(OpBizRuleTypes.class))));
        // With case ignored, the lower-case root matches OpBizRuleTypes. <Rule> is unknown, so the
        // item takes the declared type of RuleTypes, and <Nope> is skipped.
        OpBizRuleTypes t = (OpBizRuleTypes) ser.deserializeFromString(
            "<opbizruletypes><RuleTypes><Rule><Id>r9</Id><Nope>1</Nope></Rule></RuleTypes></opbizruletypes>", null);
        assertEquals("r9", t.getRuleTypes().get(0).getId());
        DcxmlSerializer exact = new DcxmlSerializer(Arrays.asList(OrmUtils.getDataEntityType(OpBizRuleTypes.class)));
        // The list constructor gives a binder that does not match the lower-case root, so reading
        // throws.
        assertThrows(IllegalArgumentException.class, () -> exact.deserializeFromString("<opbizruletypes/>", null));
        // An unknown _Type_ in JSON throws as well.
        assertThrows(IllegalArgumentException.class, () -> EntityItemTypes.fromJsonString("{\"_Type_\":\"Nope\"}"));
    }

    public enum Kind { A, B }

    /**
     * Properties of five simple kinds: BigDecimal, primitive double, boxed Long, enum and Class,
     * the last starting as String.class.
     */
    public static class Values {
        private BigDecimal amount;
        private double rate;
        private Long count;
        private Kind kind;
        private Class<?> cls = String.class;

        @SimplePropertyAttribute public BigDecimal getAmount() { return amount; }
        public void setAmount(BigDecimal v) { amount = v; }
        @SimplePropertyAttribute public double getRate() { return rate; }
        public void setRate(double v) { rate = v; }
        @SimplePropertyAttribute public Long getCount() { return count; }
        public void setCount(Long v) { count = v; }
        @SimplePropertyAttribute public Kind getKind() { return kind; }
        public void setKind(Kind v) { kind = v; }
        @SimplePropertyAttribute public Class<?> getCls() { return cls; }
        public void setCls(Class<?> v) { cls = v; }
    }

    @Test
    void simpleValuesConvertToThePropertyType() {
        Values v = new Values();
        v.setAmount(new BigDecimal("12.50"));
        v.setRate(0.25);
        v.setKind(Kind.B);
        v.setCls(Integer.class);
        DcxmlSerializer ser = new DcxmlSerializer(Arrays.asList(OrmUtils.getDataEntityType(Values.class)));
        String xml = ser.serializeToString(v, null);
        // Nulls and classes are not written.
        assertFalse(xml.contains("Count") || xml.contains("Cls"), xml);
        Values back = (Values) ser.deserializeFromString(xml, null);
        // BigDecimal equality includes scale, so 12.50 came back with both decimals.
        assertEquals(new BigDecimal("12.50"), back.getAmount());
        assertEquals(0.25, back.getRate());
        assertEquals(Kind.B, back.getKind());
        // Cls was not written, so the new object keeps its String.class.
        assertEquals(String.class, back.getCls());
        back = (Values) ser.deserializeFromString("<Values><Count>7</Count><Cls>java.lang.Long</Cls></Values>", null);
        // Count 7 is read as a Long.
        assertEquals(7L, back.getCount());
        // Even a Cls element in the text is not applied.
        assertEquals(String.class, back.getCls());
    }
}
