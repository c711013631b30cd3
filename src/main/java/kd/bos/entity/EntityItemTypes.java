package kd.bos.entity;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.entity.mulentities.expr.QSPropExpr;
import kd.bos.entity.property.AddressProp;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BaseUnitqtyProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.BizBasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CheckboxGroupProp;
import kd.bos.entity.property.CityProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreatedByIdProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EmbedSubEntryProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ExchangeRateProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.FormulaProp;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierIdProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.NameProp;
import kd.bos.entity.property.NameVersionEntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.PeriodProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.entity.property.PrivacyProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.RadioOptGroupProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.RichTextProp;
import kd.bos.entity.property.SignatureProp;
import kd.bos.entity.property.StepperProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.SubEntryTextProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.TreeSubEntryProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * 实体项目类型工具类(用于序列化/反序列化)<br>
 * List of IDataEntityProperty:
 * <ul>
 * <li>{@link AddressProp}
 * </li>
 * <li>{@link NameProp}
 * </li>
 * <li>{@link BasedataEntityType}
 * </li>
 * <li>{@link BillEntityType}
 * </li>
 * <li>{@link EntityType}
 * </li>
 * <li>{@link EntryType}
 * </li>
 * <li>{@link MainEntityType}
 * </li>
 * <li>{@link QueryEntityType}
 * </li>
 * <li>{@link ReportQueryEntityType}
 * </li>
 * <li>{@link RefEntityType}
 * </li>
 * <li>{@link SubEntryType}
 * </li>
 * <li>{@link TreeEntryType}
 * </li>
 * <li>{@link LinkEntryType}
 * </li>
 * <li>{@link DynamicCollectionProperty}
 * </li>
 * <li>{@link DynamicLocaleProperty}
 * </li>
 * <li>{@link DynamicObjectType}
 * </li>
 * <li>{@link AmountProp}
 * </li>
 * <li>{@link PriceProp}
 * </li>
 * <li>{@link AssistantProp}
 * </li>
 * <li>{@link BasedataProp}
 * </li>
 * <li>{@link PeriodProp}
 * </li>
 * <li>{@link BillStatusProp}
 * </li>
 * <li>{@link BillTypeProp}
 * </li>
 * <li>{@link BooleanProp}
 * </li>
 * <li>{@link ComboProp}
 * </li>
 * <li>{@link CreateDateProp}
 * </li>
 * <li>{@link CreaterProp}
 * </li>
 * <li>{@link DateProp}
 * </li>
 * <li>{@link TimeProp}
 * </li>
 * <li>{@link DateTimeProp}
 * </li>
 * <li>{@link DecimalProp}
 * </li>
 * <li>{@link EntryProp}
 * </li>
 * <li>{@link LinkEntryProp}
 * </li>
 * <li>{@link FlexProp}
 * </li>
 * <li>{@link GroupProp}
 * </li>
 * <li>{@link IntegerProp}
 * </li>
 * <li>{@link SignatureProp}
 * </li>
 * <li>{@link RichTextProp}
 * </li>
 * <li>{@link RadioOptGroupProp}
 * </li>
 * <li>{@link CheckboxGroupProp}
 * </li>
 * <li>{@link BigIntProp}
 * </li>
 * <li>{@link LargeTextProp}
 * </li>
 * <li>{@link LongProp}
 * </li>
 * <li>{@link MainOrgProp}
 * </li>
 * <li>{@link MaterielProp}
 * </li>
 * <li>{@link ModifierProp}
 * </li>
 * <li>{@link ModifyDateProp}
 * </li>
 * <li>{@link MulBasedataProp}
 * </li>
 * <li>{@link StepperProp}
 * </li>
 * <li>{@link MulComboProp}
 * </li>
 * <li>{@link MuliLangTextProp}
 * </li>
 * <li>{@link OrgProp}
 * </li>
 * <li>{@link ParentBasedataProp}
 * </li>
 * <li>{@link SubEntryProp}
 * </li>
 * <li>{@link EmbedSubEntryProp}
 * </li>
 * <li>{@link TreeEntryProp}
 * </li>
 * <li>{@link TreeSubEntryProp}
 * </li>
 * <li>{@link TextProp}
 * </li>
 * <li>{@link TextAreaProp}
 * </li>
 * <li>{@link VarcharProp}
 * </li>
 * <li>{@link UserProp}
 * </li>
 * <li>{@link FormulaProp}
 * </li>
 * <li>{@link AdminDivisionProp}
 * </li>
 * <li>{@link CurrencyProp}
 * </li>
 * <li>{@link UnitProp}
 * </li>
 * <li>{@link CityProp}
 * </li>
 * <li>{@link QtyProp}
 * </li>
 * <li>{@link PeriodProp}
 * </li>
 * <li>{@link PrintCountProp}
 * </li>
 * <li>{@link BaseUnitqtyProp}
 * </li>
 * <li>{@link GeoPointProp}
 * </li>
 * <li>{@link ItemClassProp}
 * </li>
 * <li>{@link ItemClassTypeProp}
 * </li>
 * <li>{@link MasterBasedataProp}
 * </li>
 * <li>{@link BizBasedataProp}
 * </li>
 * <li>{@link PrivacyProp}
 * </li>
 * </ul>
 * <p>
 * 序列化:{@code public static String toXmlString(IDataEntityType)}<br>
 * 反序列化:{@code public static IDataEntityType fromXmlString(String) } || {@code public static IDataEntityType fromXmlString(URL)}
 *
 */
@SdkPublic
public class EntityItemTypes {

    private static final Log LOGGER = LogFactory.getLog(EntityItemTypes.class);

    /**
     * Keyed by the class's simple name. Two classes with the same simple name share one key, and
     * the later registration replaces the earlier one.
     */
    private static Map<String, IDataEntityType> types = new HashMap<>();

    static {
        // Registration order only matters for equal simple names: a later entry for the same name
        // wins.
        register(AddressProp.class);
        register(NameProp.class);
        register(BasedataEntityType.class);
        register(BillEntityType.class);
        register(EntityType.class);
        register(EntryType.class);
        register(MainEntityType.class);
        register(QueryEntityType.class);
        register(QSPropExpr.class);
        register(QSIdentifierExpr.class);
        register(ReportQueryEntityType.class);
        register(ParameterEntityType.class);
        register(PublicParameterEntityType.class);
        register(RefEntityType.class);
        register(SubEntryType.class);
        register(TreeEntryType.class);
        register(LinkEntryType.class);
        register(DynamicCollectionProperty.class);
        register(DynamicLocaleProperty.class);
        register(DynamicObjectType.class);

        register(AmountProp.class);
        register(PriceProp.class);
        register(AssistantProp.class);
        register(BasedataProp.class);
        register(PeriodProp.class);
        register(BillStatusProp.class);
        register(BillTypeProp.class);
        register(BooleanProp.class);
        register(ComboProp.class);
        register(CreateDateProp.class);
        register(CreaterProp.class);
        register(DateProp.class);
        register(TimeProp.class);
        register(DateTimeProp.class);
        register(DecimalProp.class);
        register(EntryProp.class);
        register(LinkEntryProp.class);
        register(FlexProp.class);
        register(GroupProp.class);
        register(IntegerProp.class);
        register(SignatureProp.class);
        register(RichTextProp.class);
        register(RadioOptGroupProp.class);
        register(CheckboxGroupProp.class);
        register(BigIntProp.class);
        register(LargeTextProp.class);
        register(LongProp.class);
        register(MainOrgProp.class);
        register(MaterielProp.class);
        register(ModifierProp.class);
        register(ModifyDateProp.class);
        register(MulBasedataProp.class);
        register(StepperProp.class);
        register(MulComboProp.class);
        register(MuliLangTextProp.class);
        register(OrgProp.class);
        register(ParentBasedataProp.class);
        register(SubEntryProp.class);
        register(EmbedSubEntryProp.class);
        register(TreeEntryProp.class);
        register(TreeSubEntryProp.class);
        register(TextProp.class);
        register(TextAreaProp.class);
        register(VarcharProp.class);
        register(UserProp.class);
        register(FormulaProp.class);
        register(AdminDivisionProp.class);
        register(CurrencyProp.class);
        register(UnitProp.class);
        register(CityProp.class);
        register(QtyProp.class);
        register(PeriodProp.class);
        register(PrintCountProp.class);
        register(BaseUnitqtyProp.class);
        register(GeoPointProp.class);
        register(ItemClassProp.class);
        register(ItemClassTypeProp.class);
        register(MasterBasedataProp.class);
        register(BizBasedataProp.class);
        register(PrivacyProp.class);
        register(CreatedByIdProp.class);
        register(ModifierIdProp.class);
        register(ExchangeRateProp.class);
        register(LogBillEntityType.class);
        register(RefBillProp.class);

        register(NameVersionEntryProp.class);
        register(NameVersionEntryType.class);
        register(SubEntryTextProp.class);
        register(JsonSubEntryType.class);
        register(TreeSubEntryType.class);
        register(EmbedSubEntryType.class);


        // Class.forName loads and initializes each named class, so its static initializer runs
        // here. Each class may be absent. Any Throwable, including ClassNotFoundException or an
        // error from that initializer, is logged, and loading continues with the next.
        try {
            Class.forName("kd.svc.EntityItemTypes");
        } catch (Throwable e) {
            LOGGER.error("类加载失败 :" + e.getMessage(), e);
        }

        try {
            Class.forName("kd.bos.ext.form.ExtControlTypes");
        } catch (Throwable e) {
            LOGGER.error("类加载失败 :" + e.getMessage(), e);
        }

        try {
            Class.forName("kd.bos.ext.metadata.entity.ExtEntityItemTypes");
        } catch (Throwable e) {
            LOGGER.error("类加载失败 :" + e.getMessage(), e);
        }

        try {
            Class.forName("kd.bos.nocode.ext.ExtControlTypes");
        } catch (Throwable e) {
            LOGGER.error("类加载失败 :" + e.getMessage(), e);
        }

        try {
            Class.forName("kd.bos.nocode.ext.ExtEntityItemTypes");
        } catch (Throwable e) {
            LOGGER.error("类加载失败 :" + e.getMessage(), e);
        }

        try {
            Class.forName("kd.bos.gptas.EntityItemTypes");
        } catch (Throwable e) {
            LOGGER.error("类加载失败 :" + e.getMessage(), e);
        }


    }

    /**
     * 注册实体类对应的 属性 实例 类型，以类的简单名称为键<br>
     * eg:
     * <code>{@code register(AmountProp.class);}</code>
     *
     */
    public static void register(Class<?> clasz) {
        // Failures are logged and the type is simply not added, so getDataEntityType later returns
        // null for it. A null class throws inside the try and is logged as "null".
        try {
            types.put(clasz.getSimpleName(), OrmUtils.getDataEntityType(clasz));
        } catch (Throwable e) {
            String className = clasz == null ? "null" : clasz.getName();
            LOGGER.error("类解析失败(" + className + "):" + e.getMessage(), e);
        }

    }

    /**
     * 获取实体类对应的 属性 实例 类型<br>
     * eg:
     * <code>{@code EntityItemTypes.getDataEntityType("BasedataProp");}</code>
     *
     */
    public static IDataEntityType getDataEntityType(String name) {
        // Returns null for any name never registered or whose registration failed.
        return types.get(name);
    }

    /**
     * 用于序列化实体类
     *
     * @return xml 格式数据
     */
    public static String toXmlString(IDataEntityType type) {
        // Every serializer here gets a new binder and full locale values. The XML and JSON readers
        // below use the same settings as the matching writers, so output reads back under the same
        // options.
        DcxmlSerializer ser = new DcxmlSerializer(createDcBinder());
        ser.setIsLocaleValueFull(true);
        return ser.serializeToString(type, null);
    }

    /**
     * 用于反序列化实体类
     *
     * @see #toXmlString(IDataEntityType)
     */
    public static IDataEntityType fromXmlString(String str) {
        DcxmlSerializer ser = new DcxmlSerializer(createDcBinder());
        ser.setIsLocaleValueFull(true);
        // The cast assumes the root element describes an IDataEntityType; any other root makes the
        // cast throw.
        return (IDataEntityType) ser.deserializeFromString(str, null);
    }

    /**
     * 用于反序列化实体类
     *
     */
    public static IDataEntityType fromXmlString(URL url) {
        DcxmlSerializer ser = new DcxmlSerializer(createDcBinder());
        ser.setIsLocaleValueFull(true);
        return (IDataEntityType) ser.deserialize(url, null);
    }

    /**
     * @return json 格式序列化数据
     */
    public static String toJsonString(IDataEntityType type) {
        DcJsonSerializer ser = new DcJsonSerializer(createDcBinder());
        ser.setIsLocaleValueFull(true);
        return ser.serializeToString(type, null);
    }
    /**
     * ！！非强类型!!
     * @return json 格式序列化数据
     */
    public static String toJsonString(IMetadata type) {
        // Serializes any IMetadata with the same binder and options. Only the IDataEntityType
        // overload has a matching reader here.
        DcJsonSerializer ser = new DcJsonSerializer(createDcBinder());
        ser.setIsLocaleValueFull(true);
        return ser.serializeToString(type, null);
    }

    /**
     * 用于反序列化实体类
     *
     * @see #toJsonString(IDataEntityType)
     */
    public static IDataEntityType fromJsonString(String str) {
        DcJsonSerializer ser = new DcJsonSerializer(createDcBinder());
        ser.setIsLocaleValueFull(true);
        return (IDataEntityType) ser.deserializeFromString(str, null);
    }

    /**
     * 用于反序列化实体类
     *
     * @see #toJsonString(IDataEntityType)
     */
    public static IDataEntityType fromMap(Map<String, Object> jsonMap) {
        DcJsonSerializer ser = new DcJsonSerializer(createDcBinder());
        ser.setIsLocaleValueFull(true);
        // The map has the shape produced by toJsonString. The same cast rule applies as for string
        // input.
        return (IDataEntityType) ser.deserializeFromMap(jsonMap, null);
    }

    /**
     * 克隆属性
     *
     * @return 新创建的实体属性(与需要克隆的属性无任何引用关系)
     */
    public static IDataEntityProperty clone(IDataEntityProperty property) {
        DcJsonSerializer ser = new DcJsonSerializer(createDcBinder());
        ser.setIsLocaleValueFull(true);
        // Deep copy by a full JSON serialize and deserialize round-trip. Each call costs one
        // complete serialization, and the property must be serializable through this binder.
        return (IDataEntityProperty) ser.deserializeFromString(ser.serializeToString(property, null), null);
    }

    private static DcBinder createDcBinder() {
        return new EntityDcBinder();
    }
}
