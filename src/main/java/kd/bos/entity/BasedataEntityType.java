/*
 * Describes a basedata entity type: which properties hold the number, name, auxiliary and master
 * id values, and which fields searching, sub-entity loading and full-text indexing use. It also
 * builds a hash of the reference structure and appends it to the cache flag. Setting a non-null
 * reference schema forces the hash to be rebuilt, cloning clears it, and getCacheFlag joins it to
 * the parent's flag. The hash is built by a bounded walk through nested complex and collection
 * types, which is then sampled down to a short number.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.EntityTreeNode;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.fulltext.FullTextIndex;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 基础资料实体类
 *
 */
@KSObject
@SdkPublic
public class BasedataEntityType extends BillEntityType {

    /**
     * Only genRefPropsHashValue writes to this log, when building the reference hash throws.
     */
    private final static Log log = LogFactory.getLog(BasedataEntityType.class);

    /**
     * 不引用
     */
    public static final int MASTERIDTYPE_NONE = 0;
    /**
     * 引用自身
     */
    public static final int MASTERIDTYPE_MYSELF = 1;
    /**
     * 引用其他
     */
    public static final int MASTERIDTYPE_OTHER = 2;

    private static final String BOS_ORG = "73f9bf0200001dac";
    private String numberProp;
    private String nameProp;
    private String flexProp;
    private String moblistFormId;

    @SimplePropertyAttribute
    public String getMoblistFormId() {
        return moblistFormId;
    }

    public void setMoblistFormId(String moblistFormId) {
        this.moblistFormId = moblistFormId;
    }

    /**
     * Holds one of the three MASTERIDTYPE constants. Only MASTERIDTYPE_OTHER changes how
     * getSearchNumberKey builds its key.
     */
    private int masteridType = MASTERIDTYPE_NONE;
    /**
     * Names the property that getSearchNumberKey looks up and casts to MasterBasedataProp. When it
     * is not blank, it is also added to the sub-entity property set.
     */
    private String masteridPropName;

    // 是否启用名称变更跟踪 
    private boolean enableNameVersion;

    private static final long serialVersionUID = 5614712449308636737L;

    /**
     * Null means no hash has been built, and an empty string means the walk wrote nothing. Because
     * the field is transient, it is null again after deserialization until createRefPropsHashValue
     * runs.
     */
    private transient String refHashValue = null;

    private String customControllerProp;

    /**
     * These defaults match the DefaultValueAttribute values on the getters, so the bill number and
     * the number property both start as "number".
     */
    public BasedataEntityType() {
        this.nameProp = "name";
        this.numberProp = "number";
        setBillNo("number");
    }

    @Override
    @SimplePropertyAttribute
    @KSMethod
    @DefaultValueAttribute("number")
    public String getBillNo() {
        return super.getBillNo();
    }

    /**
     * 获取编码属性名
     *
     * @return 默认为：number
     */
    @SimplePropertyAttribute
    @KSMethod
    @DefaultValueAttribute("number")
    public String getNumberProperty() {
        return numberProp;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProp = numberProperty;
    }

    /**
     * 获取名称属性名
     *
     * @return 默认为：name
     */
    @SimplePropertyAttribute
    @KSMethod
    @DefaultValueAttribute("name")
    public String getNameProperty() {
        return nameProp;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProp = nameProperty;
    }

    /**
     * 获取辅助属性名
     *
     * @return Property Name
     */
    @SimplePropertyAttribute
    @KSMethod
    public String getFlexProperty() {
        return flexProp;
    }

    /**
     * 设置辅助属性名
     *
     * @param flexProperty Property Name
     */
    public void setFlexProperty(String flexProperty) {
        this.flexProp = flexProperty;
    }

    @SimplePropertyAttribute
    @KSMethod
    public int getMasteridType() {
        return this.masteridType;
    }

    public void setMasteridType(int masteridType) {
        this.masteridType = masteridType;
    }

    @SimplePropertyAttribute
    @KSMethod
    public String getMasteridPropName() {
        return masteridPropName;
    }

    public void setMasteridPropName(String masteridPropName) {
        this.masteridPropName = masteridPropName;
    }

    @Override
    public List<Map<String, Object>> createEntityTreeNodes(EntityTreeNode parentEntityTreeNode, boolean isIncludeEntry,
                                                           boolean isAllNode) {

        List<Map<String, Object>> cols = new ArrayList<>(10);
        // The primary key's tree nodes come before the parent's nodes. The cast requires the
        // primary key to implement IFieldHandle.
        cols.addAll(((IFieldHandle) getPrimaryKey()).createEntityTreeNodes(parentEntityTreeNode, isAllNode));

        cols.addAll(super.createEntityTreeNodes(parentEntityTreeNode, isIncludeEntry, isAllNode));

        return cols;
    }

    /**
     * 获取查询用的搜索字段，若为关联自身，则返回number，若当前为关联其他，则返回master.number
     *
     * @return 搜索字段
     */
    public String getSearchNumberKey() {
        // A type of NONE or MYSELF returns the number property as is, for example "number".
        if (getMasteridType() != BasedataEntityType.MASTERIDTYPE_OTHER) {
            return getNumberProperty();
        }

        // The named property must be a MasterBasedataProp or this cast throws. If the property is
        // missing or has no complex type, the key falls back to the local number property.
        MasterBasedataProp masterIdProp = (MasterBasedataProp) this.findProperty(this.getMasteridPropName());
        if (masterIdProp == null || masterIdProp.getComplexType() == null) { // 可能字段为空
            return this.getNumberProperty();
        }

        BasedataEntityType refMasterType = (BasedataEntityType) masterIdProp.getComplexType();
        if (refMasterType == null) {
            return this.getNumberProperty();
        }

        // For example, a master property "masterid" whose referenced type keeps its number in
        // "number" gives the key "masterid.number".
        return masterIdProp.getName() + "." + refMasterType.getNumberProperty();
    }


    @Override
    protected Set<String> getSubEntityTypeProperties(Collection<String> properties) {
        // Extends the parent's set, so the name, number and master id properties are always
        // included when they are not blank.
        Set<String> setProps = super.getSubEntityTypeProperties(properties);
        if (StringUtils.isNotBlank(this.nameProp)) {
            setProps.add(this.nameProp);
        }

        if (StringUtils.isNotBlank(this.numberProp)) {
            setProps.add(this.numberProp);
        }

        if (StringUtils.isNotBlank(this.getMasteridPropName())) {
            setProps.add(this.getMasteridPropName());
        }


        // Fixed entity names pull in extra fields, such as the symbol and precisions for
        // bd_currency or the precision settings for bd_measureunits.
        if (StringUtils.equals(getName(), "bd_currency")) {
            setProps.add("sign");
            setProps.add("amtprecision");
            setProps.add("priceprecision");
        }

        if (StringUtils.equals(getName(), "bd_measureunits")) {
            setProps.add("precision");
            setProps.add("precisionaccount");
            setProps.add("conversiontype");
        }

        if (StringUtils.equals(getName(), "bos_user")) {
            setProps.add("picturefield");
        }

        if (StringUtils.equals(getName(), "bd_attachment")) {
            setProps.add("filesource");
            setProps.add("dragseq");
            setProps.add("pageid");
        }

        // These two fields are added only when this type actually declares them.
        if (getProperty("longnumber") != null) {
            setProps.add("longnumber");
        }

        if (getProperty("fullname") != null) {
            setProps.add("fullname");
        }

        if (StringUtils.equals(getName(), "bos_org")) {
            setProps.add("simplename");
        }

        return setProps;
    }

    @Override
    protected void fillRefType(DynamicObjectType type, Map<String, DynamicObjectType> types) {
        super.fillRefType(type, types);
    }

    @Override
    public Set<String> getFullIndexFields() {
        // Fields come from the chosen full-text index's comma-separated field name. For example,
        // "number,name" gives two entries. Split does not trim, so any spaces are kept. If no
        // index gives any field, the number and name properties are used instead.
        List<FullTextIndex> fullTextIndexes = getFullTextIndexes();
        Set<String> set = new HashSet<>();
        FullTextIndex fullTextIndex = getFullTextIndex(fullTextIndexes);
        if (fullTextIndex != null && StringUtils.isNotBlank(fullTextIndex.getFieldName())) {
            set.addAll(Arrays.asList(fullTextIndex.getFieldName().split(",")));
        }
        if (set.isEmpty()) {
            if (StringUtils.isNotBlank(this.numberProp)) {
                set.add(this.numberProp);
            }
            if (StringUtils.isNotBlank(this.nameProp)) {
                set.add(this.nameProp);
            }
        }
        return set;
    }

    /**
     * 设置自定义控制属性
     *
     * @param customControllerProp CustomControllerProperty
     */
    @Deprecated
    public void setCustomControllerProperty(String customControllerProp) {
        this.customControllerProp = customControllerProp;
    }

    /**
     * 获取自定义控制属性
     *
     * @return CustomControllerProperty
     */
    @SimplePropertyAttribute
    @KSMethod
    @Deprecated
    public String getCustomControllerProperty() {
        return this.customControllerProp;
    }

    /**
     * Starts as an empty list, and the setter replaces the list reference itself.
     */
    private List<Plugin> basedataControllersProp = new ArrayList<>();

    /**
     * 获取基础资料控制插件
     *
     * @return List{@link Plugin}
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = Plugin.class)
    @KSMethod
    public List<Plugin> getBasedataControllersProp() {
        return basedataControllersProp;
    }

    public void setBasedataControllersProp(List<Plugin> basedataControllersProp) {
        this.basedataControllersProp = basedataControllersProp;
    }

    /**
     * @return 是否启用名称变更跟踪
     */

    @SimplePropertyAttribute(name = "EnableNameVersion")
    public boolean isEnableNameVersion() {
        return enableNameVersion;
    }

    public void setEnableNameVersion(boolean enableNameVersion) {
        this.enableNameVersion = enableNameVersion;
    }

    @Override
    protected void afterClone() {
        super.afterClone();
        // After a clone, getCacheFlag returns only the parent's flag until the hash is rebuilt.
        this.refHashValue = null;
    }

    @Override
    public void setDataEntityReferenceSchema(Object dataEntityReferenceSchema) {
        super.setDataEntityReferenceSchema(dataEntityReferenceSchema);
        // A non-null schema always rebuilds the hash, even when a value is already cached.
        if (dataEntityReferenceSchema != null) {
            createRefPropsHashValue(true);
        }
    }

    /**
     * Without force, the hash is built only while it is still null. A failed build leaves the
     * field unchanged, so a null hash is tried again on the next call.
     */
    public final void createRefPropsHashValue(boolean force) {
        if (force || this.refHashValue == null) {
            genRefPropsHashValue();
        }
    }

    private void genRefPropsHashValue() {
        try {
            StringBuilder builder = new StringBuilder();
            this.searchDBReferenceProperty(null, this, 0, builder);
            // An empty builder, which happens when this type has no properties, stores "" so that
            // it differs from the unbuilt null.
            if (builder.length() > 0) {
                this.refHashValue = getHashString(builder);
            } else {
                this.refHashValue = "";
            }
        } catch (Exception ex) {
            log.error(ex);
        }
    }

    @Override
    public String getCacheFlag() {
        String cacheFlag = super.getCacheFlag();
        if (StringUtils.isBlank(cacheFlag)) {
            // There are three cases. With parent flag "abc" and hash "123" the result is
            // "abc-123". A blank parent flag returns the hash alone, which may be null. A null
            // hash returns the parent flag alone.
            return this.refHashValue;
        } else if (this.refHashValue == null) {
            return cacheFlag;
        } else {
            return cacheFlag + "-" + this.refHashValue;
        }
    }

    private String getHashString(StringBuilder builder) {
        // Text up to 1000 characters uses String.hashCode. Longer text samples 1000 characters at
        // stride length/1000 and folds them with the same multiply-by-31 rule, with int overflow
        // wrapping. For example, length 2500 gives stride 2 and reads indexes 0 to 1998. The
        // result is the decimal int and may be negative.
        int pointsize = 1000;
        if (builder.length() > pointsize) {
            int hash = 0;
            int step = builder.length() / pointsize;
            if (step == 1) {
                StringBuilder temp = builder;
                builder = new StringBuilder();
                // Lengths from 1001 to 1999 give stride 1, which would sample only the first 1000
                // characters. Doubling the text makes its length at least 2002, so stride 2 can
                // reach index 1998 without going out of bounds.
                builder.append(temp).append(temp);
                step++;
            }
            for (int i = 0; i < pointsize; i++) {
                hash = 31 * hash + builder.charAt(i * step);
            }
            return hash + "";
        } else {
            return builder.toString().hashCode() + "";
        }
    }

    private void searchDBReferenceProperty(IDataEntityProperty prop, IDataEntityType dt, int level,
                                           StringBuilder builder) {
        // The walk stops below 10 levels of nesting and once the builder passes 5,242,880
        // characters. Size is checked only on entry, so one level can still grow past that limit.
        if ((dt != null) && dt.getProperties() != null && builder != null && level <= 10
                && builder.length() <= 5 * 1024 * 1024) {
            // At the root, simple properties are not written, and multi-language and
            // multi-basedata properties are skipped. Only the structure of nested types feeds the
            // hash.
            boolean writeSimple = level > 0;
            if (prop == null) {
                // The root opens with the type name and nested levels open with the property name,
                // while each level closes with its type name. For example, nested property "group"
                // of type T with simple fields gives "group[0-id,1-number,T]".
                builder.append(dt.getName()).append("[");
            } else {
                builder.append(prop.getName()).append("[");
            }
            for (IDataEntityProperty property : dt.getProperties()) {
                if (property instanceof IComplexProperty) {
                    IDataEntityType complexType = ((IComplexProperty) property).getComplexType();
                    // Complex properties are checked first, so they are recursed into at every
                    // level. A null complex type adds nothing, because the entry guard rejects it.
                    searchDBReferenceProperty(property, complexType, level + 1, builder);
                } else if ((property instanceof DynamicLocaleProperty || property instanceof MulBasedataProp)
                        && !writeSimple) {
                    // 顶层的多语言和多基础资料字段不参与hash
                } else if (property instanceof ICollectionProperty) {
                    IDataEntityType collectionType = ((ICollectionProperty) property).getItemType();
                    searchDBReferenceProperty(property, collectionType, level + 1, builder);
                } else if (property instanceof ISimpleProperty) {
                    if (writeSimple) {
                        builder.append(property.getOrdinal()).append("-").append(property.getName()).append(",");
                    }
                }
            }
            builder.append(dt.getName()).append("]");
        }
    }
}
