/*
 * Sets up and runs a demonstration of the platform on the main thread, printing what each section
 * produces. It binds a request context, loads a schema into an in-memory H2 database and inserts
 * users, organisations and an operation service, then registers a metadata service that serves one
 * customer type as XML. A bill type with a customer field is initialised, written to XML and read
 * back, and filled through a data model built as a dynamic proxy. The last sections read rate
 * limits, operation rule types and the current user through the library. The rows and
 * registrations come before the calls that print from them.
 */
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.config.RateLimiterConfiguration;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityItemTypes;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefPropType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.bizrule.OpBizRuleType;
import kd.bos.entity.operate.bizrule.OpBizRuleTypeLoader;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;
import kd.bos.service.IUserService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

/**
 * Runs the library's main path, doing the caller's part: context, database, services, data model.
 */
public class Example {
    public static void main(String[] args) {
        // The caller's part: the request, one H2 database for every route, a little data.
        RequestContext rc = RequestContext.getOrCreate();
        rc.setTenantCode("demo");
        rc.setAccountId("acct1");
        rc.setCurrUserId(1L);
        rc.setLang(Lang.zh_CN);
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so the script and each later insert see the same data; MODE=MSSQLServer makes H2 accept
        // that dialect.
        System.setProperty("db.url", "jdbc:h2:mem:example;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        // The schema script must run before the inserts, which need its tables.
        DB.executeScript(DBRoute.meta, "bos-schema.sql");
        sql("insert into t_sec_user values (1, 'u1', 'Alice')");
        sql("insert into t_org_org values (100, 'C1', 'Company 1', null), (101, 'D1', 'Sales', 100),"
            + " (102, 'D2', 'Service', 100)");
        // User 1 gets one row for department 101 and one for 102; the last two columns differ
        // between the rows, '1','0' against '0','1'.
        sql("insert into t_sec_userposition values (1, 1, 101, '1', '0'), (2, 1, 102, '0', '1')");
        sql("insert into t_dm_opservice values ('s1', 'demo_check', 0, 'demo_form', 'demo', 'demo.Check',"
            + " null, null, '1', '1')");
        sql("insert into t_dm_opservice_L values ('l1', 's1', 'zh_CN', '示例校验', '示例')");

        // A basedata type, served as metadata, and a bill type with a field referring to it.
        BasedataEntityType customerType = new BasedataEntityType();
        customerType.setName("demo_customer");
        customerType.addProperty(prop(new LongProp(true), "id", "fid"));
        customerType.addProperty(prop(new TextProp(), "number", "fnumber"));
        customerType.addProperty(prop(new TextProp(), "name", "fname"));
        String customerXml = EntityItemTypes.toXmlString(customerType);
        // The registered service answers only for demo_customer; any other number gives null, and
        // the version lookup always gives an empty map.
        ServiceFactory.register(MetadataService.class, new MetadataService() {
            public Map<String, String> batchLoadRuntimeMetadataVersion(Set<String> numbers) {
                return Collections.emptyMap();
            }

            public String loadRuntimeMetadata(String number) {
                return "demo_customer".equals(number) ? customerXml : null;
            }
        });
        BillEntityType billType = new BillEntityType();
        billType.setName("demo_order");
        billType.addProperty(prop(new LongProp(true), "id", "fid"));
        BasedataProp customerField = prop(new BasedataProp(), "customer", "fcustomerid");
        customerField.setBaseEntityId("demo_customer");
        customerField.setDisplayProp("number name");
        billType.addProperty(customerField);
        // The reference names the customer fields number and name, matching the display property
        // set above.
        billType.getRefPropTypes().add(new RefPropType("demo_customer", "number,name"));
        // endInit comes after every property and reference is added; the field keys printed next
        // are read from the type afterwards.
        billType.endInit();
        System.out.println("Fields of demo_order after endInit: " + billType.getAllFields().keySet());

        // The bill type written to XML and read back.
        String xml = EntityItemTypes.toXmlString(billType);
        // The cast needs the XML to come back as a MainEntityType subclass, as the written
        // BillEntityType does.
        MainEntityType copy = (MainEntityType) EntityItemTypes.fromXmlString(xml);
        System.out.println("XML of " + xml.length() + " chars read back as " + copy.getName() + " with "
            + copy.getProperties().size() + " properties");

        // A data model that loads customers by key, and the field set by key.
        DynamicObject acme = new DynamicObject((DynamicObjectType) customerField.getComplexType());
        acme.set("id", 1L);
        acme.set("number", "C001");
        acme.set("name", "Acme");
        Map<Object, DynamicObject> customers = new HashMap<>();
        customers.put(1L, acme);
        // The handler ignores which IDataModel method is called: it reads the second argument as
        // an array of keys and returns a map of those keys found in customers. For keys {1L, 2L}
        // it returns {1L: acme}.
        IDataModel model = (IDataModel) Proxy.newProxyInstance(Example.class.getClassLoader(),
            new Class<?>[] { IDataModel.class }, (proxy, method, margs) -> {
                Map<Object, DynamicObject> found = new HashMap<>();
                for (Object pk : (Object[]) margs[1]) {
                    if (customers.containsKey(pk)) {
                        found.put(pk, customers.get(pk));
                    }
                }
                return found;
            });
        DynamicObject order = new DynamicObject(billType);
        customerField.setFieldValue(model, order, "1");
        System.out.println("Order customer: " + customerField.getDisplayValue(order.get("customer"))
            + " (customer_id " + order.get("customer_id") + ")");

        // Rate limits: file defaults, then a tenant's own setting.
        RateLimiterConfiguration limits = RateLimiterConfiguration.get();
        System.out.println("Query rows limit: " + limits.getQueryRowsLimit());
        // Set after limits was obtained, so the value printed next shows whether this setting is
        // read at call time.
        System.setProperty("demo_bos.viewcache.limit", "50");
        System.out.println("View cache limit for tenant demo: " + limits.getViewCacheLimitCount());

        // Operation rule types from the shipped XML and from the database.
        for (OpBizRuleType type : OpBizRuleTypeLoader.load().getRuleTypes()) {
            System.out.println("Rule type " + type.getId() + ": " + type.getName().getLocaleValue());
        }

        // The user service.
        IUserService users = IUserService.getDefInstance();
        System.out.println("User " + users.getCurrentUser("number,name").getString("name") + " works in "
            + users.getCurrentUserDepts(1L) + ", in charge of " + users.getCurrentUserInchargeDepts(1L)
            + ", company " + users.getCurrentUserCompany().get("name"));
    }

    /**
     * Fills the name, the alias and a zh_CN display name equal to the name, and returns the same
     * object with its own type so it can be passed on directly.
     */
    private static <T extends DynamicProperty> T prop(T prop, String name, String alias) {
        prop.setName(name);
        prop.setAlias(alias);
        prop.setDisplayName(new LocaleString("zh_CN", name));
        return prop;
    }

    /**
     * Runs one statement on the meta route with no parameters.
     */
    private static void sql(String sql) {
        DB.execute(DBRoute.meta, sql, new Object[0]);
    }
}
