/*
 * Tests a basedata reference field on a bill, using entity types built once and resolved through a
 * stub metadata service that serves their XML. Each test gets a fresh bill and a map-backed data
 * model holding three customer records, one of them disabled. Values, display text and defaults
 * flow through Model: setFieldValue asks it to load records by key or by filter, and defaults read
 * its context variables and services. The customer field is static and shared, so setUp restores
 * its display, must-input and import settings, and tests that change other settings put them back
 * before they end.
 */
package kd.bos.entity.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityItemTypes;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefPropType;
import kd.bos.entity.datamodel.EntryPageInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.entity.rule.AbstractRule;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

/**
 * A bill with a customer field over basedata "cust" (number, name, enable and a group field over
 * the tree basedata "grp"), resolved by the bill's endInit from metadata the test serves.
 */
public class BasedataPropTest {

    /**
     * Runtime metadata XML by entity number, read by the stub service; it must be filled before
     * billType.endInit runs.
     */
    private static final Map<String, String> XML = new HashMap<>();
    private static BillEntityType billType;
    private static BasedataProp customer;
    private static DynamicObjectType custType;
    /**
     * Recreated for every test in setUp.
     */
    private Model model;
    private DynamicObject bill;

    @BeforeAll
    static void setUpTypes() {
        // User 7 set here is the first value the permission stub records in
        // defaultsGoThroughTheDataPermissionCheck.
        RequestContext rc = RequestContext.getOrCreate();
        rc.setAccountId("bp");
        rc.setCurrUserId(7L);
        // The stub returns no versions and serves metadata only from the XML map.
        ServiceFactory.register(MetadataService.class, new MetadataService() {
            public Map<String, String> batchLoadRuntimeMetadataVersion(Set<String> numbers) {
                return new HashMap<>();
            }

            public String loadRuntimeMetadata(String number) {
                return XML.get(number);
            }
        });
        BasedataEntityType grp = basedata("grp", "number", "name", "longnumber", "fullname");
        grp.setInheritPath("b0d31cea000001ac");
        BasedataEntityType cust = basedata("cust", "number", "name", "enable");
        cust.addProperty(field(new BasedataProp(), "group", "grp"));
        // The longnumber and fullname ref properties on grp are what the group display template
        // and the filter field customer.group.longnumber read.
        cust.getRefPropTypes().add(new RefPropType("grp", "longnumber,fullname"));
        // The flex property key that flexKeyAndSameMaster expects back from the customer field.
        cust.setFlexProperty("flex");
        // Serialization happens after every property and ref is added, so the served XML includes
        // the group field and its refs.
        XML.put("grp", EntityItemTypes.toXmlString(grp));
        XML.put("cust", EntityItemTypes.toXmlString(cust));
        billType = new BillEntityType();
        billType.setName("bill");
        billType.addProperty(field(new LongProp(true), "id", null));
        billType.addProperty(field(new LongProp(), "org", null));
        customer = field(new BasedataProp(), "customer", "cust");
        billType.addProperty(customer);
        // The bill refers to enable and group on cust, which the filter, analysis and tree fields
        // reach through customer.
        billType.getRefPropTypes().add(new RefPropType("cust", "enable,group"));
        // endInit resolves customer's base entity from the XML served by the stub; custType below
        // is that resolved type.
        billType.endInit();
        custType = (DynamicObjectType) customer.getComplexType();
    }

    /**
     * Each basedata type gets a Long primary key named id plus one text field per name.
     */
    private static BasedataEntityType basedata(String name, String... fields) {
        BasedataEntityType type = new BasedataEntityType();
        type.setName(name);
        type.addProperty(field(new LongProp(true), "id", null));
        for (String f : fields) {
            type.addProperty(field(new TextProp(), f, null));
        }
        return type;
    }

    /**
     * The display name is the upper-cased field name, which is why the required-field message
     * shows CUSTOMER.
     */
    private static <T extends DynamicProperty> T field(T prop, String name, String baseEntityId) {
        prop.setName(name);
        prop.setDisplayName(new LocaleString("zh_CN", name.toUpperCase()));
        if (prop instanceof BasedataProp) {
            ((BasedataProp) prop).setBaseEntityId(baseEntityId);
        }
        return prop;
    }

    /**
     * Records go into model.store under their id, so both loadReferenceDataBatch overloads can
     * find them.
     */
    private DynamicObject cust(long id, String number, String name, String enable) {
        DynamicObject o = new DynamicObject(custType);
        o.set("id", id);
        o.set("number", number);
        o.set("name", name);
        o.set("enable", enable);
        model.store.put(id, o);
        return o;
    }

    @BeforeEach
    void setUp() {
        // customer is static and shared, so the settings that tests change are set back before
        // each test.
        customer.setDisplayProp("name");
        customer.setMustInput(false);
        customer.setImportable(true);
        bill = new DynamicObject(billType);
        model = new Model();
        cust(1L, "C01", "Acme", "1");
        cust(2L, "C02", "Bolt", "1");
        // C03 is the disabled record, with enable "0".
        cust(3L, "C03", "Core", "0");
    }

    @Test
    void valuesLoadThroughTheModelAndKeepTheIdInStep() {
        // A Long key and a String key both load the stored record and keep customer_id in step. An
        // empty string clears the object and sets the id to 0.
        customer.setFieldValue(model, bill, 1L);
        assertEquals("Acme", customer.getDisplayValue(bill.get("customer")));
        assertEquals(1L, bill.get("customer_id"));
        customer.setFieldValue(model, bill, "2");
        assertSame(model.store.get(2L), bill.get("customer"));
        assertEquals(2L, bill.get("customer_id"));
        customer.setFieldValue(model, bill, "");
        assertNull(bill.get("customer"));
        assertEquals(0, bill.get("customer_id"));
    }

    @Test
    void valueBranches() {
        // An object of this type is kept; one of another type is reloaded by its key.
        DynamicObject own = model.store.get(1L);
        customer.setFieldValue(model, bill, own);
        assertSame(own, bill.get("customer"));
        DynamicObjectType otherType = new DynamicObjectType("other");
        otherType.addProperty(field(new LongProp(true), "id", null));
        DynamicObject other = new DynamicObject(otherType);
        other.set("id", 2L);
        // The other-typed object is not kept; its id 2 is loaded again from the store.
        customer.setFieldValue(model, bill, other);
        assertSame(model.store.get(2L), bill.get("customer"));
        // An unknown key, or 0 that the Long id's comparator counts as empty, leaves the value as it is.
        customer.setFieldValue(model, bill, 9L);
        customer.setFieldValue(model, bill, 0L);
        assertSame(model.store.get(2L), bill.get("customer"));
        // Web API: a map by its id, an object as it is, refusal when not importable.
        Map<String, Object> byMap = new HashMap<>();
        byMap.put("id", 1L);
        customer.setFieldValueForWebApi(model, bill, byMap, true);
        assertEquals(1L, bill.get("customer_id"));
        customer.setImportable(false);
        assertThrows(KDBizException.class, () -> customer.setFieldValueForWebApi(model, bill, 2L, true));
        customer.setFieldValueForWebApi(model, bill, model.store.get(2L), false);
        assertEquals(2L, bill.get("customer_id"));
        // Key conversion and the ref id property follow the primary key's type.
        assertEquals(5L, customer.convertPKValueType(custType, 5));
        assertEquals(0L, customer.convertPKValueType(custType, " "));
        assertTrue(customer.createRefIDProp() instanceof LongProp);
        DynamicObjectType strKeyed = new DynamicObjectType("s");
        strKeyed.addProperty(field(new VarcharProp(true), "id", null));
        assertEquals("100", customer.convertPKValueType(strKeyed, 100L));
        BasedataProp byString = new BasedataProp();
        byString.setComplexType(strKeyed);
        assertTrue(byString.createRefIDProp() instanceof VarcharProp);
    }

    @Test
    void displayTextFollowsTheTemplate() {
        DynamicObject acme = model.store.get(1L);
        // The display template names fields separated by spaces, and the values are joined with a
        // space. Anything that is not a record shows as " ".
        customer.setDisplayProp("number");
        assertEquals("C01", customer.getDisplayValue(acme));
        customer.setDisplayProp("number name");
        assertEquals("C01 Acme", customer.getDisplayValue(acme));
        assertEquals(" ", customer.getDisplayValue("not a record"));
        customer.setFieldValue(model, bill, 1L);
        assertEquals("C01 Acme", customer.getBasePropDisplayValue(bill));
        // The tree basedata gives long number and full name.
        BasedataProp group = (BasedataProp) custType.getProperties().get("group");
        DynamicObject g = new DynamicObject((DynamicObjectType) group.getComplexType());
        g.set("number", "02");
        g.set("longnumber", "01.02");
        g.set("fullname", "All.Retail");
        group.setDisplayProp("longNumber fullName");
        // The template names longNumber and fullName find the values stored under lowercase keys.
        assertEquals("01.02 All.Retail", group.getDisplayValue(g));
    }

    @Test
    void defaultsGoThroughTheDataPermissionCheck() {
        // Without the context flag the default "2" is applied directly.
        customer.setDefValue("2");
        customer.applyDefaultValue(model, bill, -1);
        assertEquals(2L, bill.get("customer_id"));
        // With the check, the user's data rule and the enable filter apply to the default.
        String[] allowed = { "C01" };
        List<Object> asked = new ArrayList<>();
        // The stub records the user, entity name, field key and org list it is asked about, and
        // returns number = allowed[0]. The array lets the test change the allowed number after the
        // lambda is registered.
        ServiceFactory.register(PermissionService.class, (user, app, type, key, item, orgs, params) -> {
            asked.addAll(Arrays.asList(user, type.getName(), key, orgs));
            return new QFilter("number", "=", allowed[0]);
        });
        // The context flag turns the check on. With org as the org property, the bill's org 100
        // reaches the stub as a one-element list.
        model.context.put("DefaultValue_VerifyBDRight", true);
        customer.setOrgProp("org");
        bill = new DynamicObject(billType);
        bill.set("org", 100L);
        // Default 2 is C02, which the C01 data rule rejects, so customer stays unset.
        customer.applyDefaultValue(model, bill, -1);
        assertNull(bill.get("customer"));
        assertEquals(Arrays.asList(7L, "bill", "customer", Collections.singletonList(100L)), asked);
        customer.setDefValue("1");
        customer.applyDefaultValue(model, bill, -1);
        assertEquals(1L, bill.get("customer_id"));
        // The data rule now allows C03, but C03's enable is "0", so default 3 is rejected and
        // customer_id stays 1.
        allowed[0] = "C03";
        customer.setDefValue("3");
        customer.applyDefaultValue(model, bill, -1);
        assertEquals(1L, bill.get("customer_id"));
        // Settings are restored for the tests that share the static field.
        customer.setOrgProp(null);
        customer.setDefValue(null);
    }

    @Test
    void defaultSources() {
        // A context variable named after the field wins; else the provider's structured default,
        // else its plain one.
        FieldDefValue structured = new FieldDefValue();
        structured.setDefValue("3");
        Object[] provided = { "2", structured };
        model.services.put(IDefValueProvider.class, new IDefValueProvider() {
            public Object getDefValue(IDataEntityProperty property) {
                return provided[0];
            }

            public FieldDefValue getDefValue2(IDataEntityProperty property) {
                return (FieldDefValue) provided[1];
            }
        });
        // The structured default 3 is used first. With it removed the plain default 2 applies, and
        // the context variable named customer then overrides both with 1.
        customer.applyDefaultValue(model, bill, -1);
        assertEquals(3L, bill.get("customer_id"));
        provided[1] = null;
        customer.applyDefaultValue(model, bill, -1);
        assertEquals(2L, bill.get("customer_id"));
        model.context.put("customer", 1L);
        customer.applyDefaultValue(model, bill, -1);
        assertEquals(1L, bill.get("customer_id"));
        // A blank default sets nothing.
        model.context.clear();
        // A blank plain default on a fresh bill leaves customer unset.
        provided[0] = " ";
        bill = new DynamicObject(billType);
        customer.applyDefaultValue(model, bill, -1);
        assertNull(bill.get("customer"));
    }

    @Test
    void flexKeyAndSameMaster() {
        // cust declares the flex property key; grp declares none, so asking the group field
        // throws.
        assertEquals("flex", customer.getFlexPropertyKey());
        BasedataProp group = (BasedataProp) custType.getProperties().get("group");
        assertThrows(KDException.class, group::getFlexPropertyKey);
        BasedataProp sameCust = new BasedataProp();
        // A field with the same complex type counts as the same master. Another basedata field or
        // a non-basedata field does not.
        sameCust.setComplexType(custType);
        assertTrue(customer.isFromSampleMaster(sameCust));
        assertFalse(customer.isFromSampleMaster(group));
        assertFalse(customer.isFromSampleMaster(billType.getProperty("org")));
    }

    @Test
    void mustInputGivesRequiredValidatorAndRule() {
        customer.setMustInput(true);
        List<AbstractValidator> validators = customer.getValidators();
        assertEquals(1, validators.size());
        // The single required validator reports the upper-cased display name until a value is set.
        assertEquals(Collections.singletonList("请填写“CUSTOMER”。"), validators.get(0).validate(bill));
        customer.setFieldValue(model, bill, 1L);
        assertTrue(validators.get(0).validate(bill).isEmpty());

        // The condition is JSON with Id, RuleDescription and RuleCondition. The rule takes its
        // source from the FieldRuleArgs entity name "bill". Its dependency fields are org from
        // org.number and billno from len(billno).
        customer.setMustInputCondition("{\"RuleDescription\":\"d\",\"RuleCondition\":\"org.number = 'A' and len(billno) > 0\",\"Id\":\"r1\"}");
        List<AbstractRule> rules = customer.getFieldRules(new FieldRuleArgs(customer, "bill"));
        AbstractRule rule = rules.get(0);
        assertTrue(rule instanceof kd.bos.entity.rule.FieldMustInputBR);
        assertEquals(Arrays.asList("r1", "bill", "d", "org.number = 'A' and len(billno) > 0", 255, true),
                Arrays.asList(rule.getId(), rule.getSource(), rule.getDescription(), rule.getPreCondition(), rule.getRET(),
                        rule.isEnabled()));
        assertEquals(new java.util.HashSet<>(Arrays.asList("org", "billno")), rule.getDepFldSet());
        Map<String, Object> t = rule.getTrueActions().get(0), f = rule.getFalseActions().get(0);
        assertEquals("kd.bos.entity.rule.SetMustInputAction", t.get("class"));
        assertEquals("kd.bos.entity.rule.SetNotMustInputAction", f.get("class"));
        // The true action holds the very set the rule reports, not a copy.
        assertSame(rule.getDepFldSet(), t.get("dependencyFields"));
        assertEquals("customer", f.get("propertyname"));
    }

    @Test
    void noValidatorOrRuleWithoutMustInput() {
        assertTrue(customer.getValidators().isEmpty());
        // must input is off here, so the condition produces no rule. Later, args for another
        // property or a blank condition also produce none.
        customer.setMustInputCondition("{\"Id\":\"r1\"}");
        assertTrue(customer.getFieldRules(new FieldRuleArgs(customer, "bill")).isEmpty());
        customer.setMustInput(true);
        assertTrue(customer.getFieldRules(new FieldRuleArgs(billType.getProperty("org"), "bill")).isEmpty());
        customer.setMustInputCondition(" ");
        assertTrue(customer.getFieldRules(new FieldRuleArgs(customer, "bill")).isEmpty());
    }

    @Test
    void filterAnalysisAndTreeFieldsGoTwoLevelsDeep() {
        // Filter fields reach two levels, through customer into its group field.
        List<String> filters = customer.createFilterFields(billType).stream().map(FilterField::getFieldName)
                .collect(Collectors.toList());
        assertTrue(filters.containsAll(Arrays.asList("customer.number", "customer.enable", "customer.group.number",
                "customer.group.longnumber")), filters::toString);
        // A deep path reports the entity of its last reference, grp. The bare customer path
        // reports cust.
        FilterField deep = customer.createFilterField(billType, "customer.group.fullname");
        assertEquals(Arrays.asList("customer.group.fullname", "grp"), Arrays.asList(deep.getFieldName(), deep.getRefEntityId()));
        assertEquals("cust", customer.createFilterField(billType, "customer").getRefEntityId());

        List<AnalysisField> analysis = customer.createAnalysisFields(billType);
        Map<String, Boolean> foreignKeys = new LinkedHashMap<>();
        analysis.forEach(a -> foreignKeys.put(a.getFieldName(), a.isForeignkey()));
        // Id fields are marked as foreign keys and name fields are not.
        assertEquals(Boolean.TRUE, foreignKeys.get("customer.group.id"));
        assertEquals(Boolean.TRUE, foreignKeys.get("customer.id"));
        assertEquals(Boolean.FALSE, foreignKeys.get("customer.group.name"));
        assertEquals("grp", customer.createAnalysisField(billType, "customer.group.name").getRefEntityId());
        BasedataProp group = (BasedataProp) custType.getProperties().get("group");
        // Turning off Qing analysis on the group field drops every customer.group field; it is
        // turned back on for later tests.
        group.setSupportQingAnalysis(false);
        assertFalse(customer.createAnalysisFields(billType).stream().anyMatch(a -> a.getFieldName().startsWith("customer.group.")));
        group.setSupportQingAnalysis(true);

        // Tree nodes from the bill include group number and name but not longnumber. The customer
        // field alone yields no nodes.
        EntityTreeNode root = new EntityTreeNode("", "", null, null, false, false, null, null);
        List<Object> nodes = billType.createEntityTreeNodes(root, false, true).stream().map(n -> n.get("id"))
                .collect(Collectors.toList());
        assertTrue(nodes.containsAll(Arrays.asList("org", "customer.number", "customer.group.number", "customer.group.name")));
        assertFalse(nodes.contains("customer.group.longnumber"), nodes::toString);
        assertTrue(customer.createEntityTreeNodes(root, false).isEmpty());
    }

    @Test
    void compareTypesComeFromTheFieldsGroups() {
        List<String> ids = customer.getCompareTypes().stream().map(CompareType::getId).collect(Collectors.toList());
        assertTrue(ids.containsAll(Arrays.asList(customer.getDefaultCompareTypeId(), customer.getDefaultMultiCompareTypeId())));
        // Compare group "1,9" yields exactly the ids 17 and 18. The group is set back to "0,1,2"
        // afterwards.
        customer.setCompareGroupID("1,9");
        assertEquals(Arrays.asList("17", "18"),
                customer.getCompareTypes().stream().map(CompareType::getId).collect(Collectors.toList()));
        customer.setCompareGroupID("0,1,2");
    }

    /** The caller's data model: records by key, filtered by "=" conditions. */
    private class Model implements IDataModel {
        /**
         * Records by primary key, shared by both load methods.
         */
        final Map<Object, DynamicObject> store = new HashMap<>();
        /**
         * Context variables, read as defaults by field name or as flags.
         */
        final Map<String, Object> context = new HashMap<>();
        /**
         * Services by interface, returned by getService with a cast.
         */
        final Map<Class<?>, Object> services = new HashMap<>();

        public MainEntityType getDataEntityType() {
            return billType;
        }

        public void beginInit() {
        }

        public void endInit() {
        }

        public int getEntryCurrentRowIndex(String entryKey) {
            return 0;
        }

        public EntryPageInfo getEntryPageInfo(String entryKey) {
            return new EntryPageInfo(0);
        }

        public <T> T getService(Class<T> serviceClass) {
            return serviceClass.cast(services.get(serviceClass));
        }

        public Object getContextVariable(String name) {
            return context.get(name);
        }

        /**
         * The inner class reads the test's current bill field, so a bill replaced within a test is
         * seen here.
         */
        public Object getValue(String key) {
            return bill.get(key);
        }

        public void setValue(IDataEntityProperty property, DynamicObject dataEntity, Object value) {
            ((IFieldHandle) property).setFieldValue(this, dataEntity, value);
        }

        /**
         * Only stored keys are returned, and missing ones are skipped without error.
         */
        public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] pkValues) {
            Map<Object, DynamicObject> found = new HashMap<>();
            for (Object pk : pkValues) {
                if (store.containsKey(pk)) {
                    found.put(pk, store.get(pk));
                }
            }
            return found;
        }

        /**
         * Starts from the whole store, and each filter removes records whose property value
         * differs from the filter value; the filter's operator is not read.
         */
        public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, List<QFilter> filters) {
            Map<Object, DynamicObject> found = new HashMap<>(store);
            for (QFilter f : filters) {
                found.values().removeIf(o -> !f.getValue().equals(o.get(f.getProperty())));
            }
            return found;
        }
    }
}
