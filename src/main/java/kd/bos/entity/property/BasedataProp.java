/*
 * Holds a field that references a basedata record: the referenced DynamicObject is stored on the
 * owning entity, and a companion id property (refIdProp) is kept in step with it. Values arrive
 * through setFieldValue, setFieldValueForWebApi, applyDefaultValue or loadValue, and setFieldValue
 * funnels into setValueFast, which writes the id before the object. getBindingBasedataValue fills
 * a fixed-slot array (number, name, search text, long number, full name) that getDisplayValue
 * turns into text. Org records take those slots from their structure entries. The referenced type
 * also drives filter fields, analysis fields, tree nodes, required validators and conditional
 * must-input rules.
 */
package kd.bos.entity.property;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.CompareTypeConfig;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.nameversion.NameVersionService;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.entity.rule.AbstractRule;
import kd.bos.entity.rule.FieldMustInputBR;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.IValueComparator;
import kd.bos.entity.validate.RequiredValidator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.ServiceFactory;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class BasedataProp extends DynamicComplexProperty implements IValidatorHanlder, IBasedataField,ICompareTypeConfig, IFieldRuleHandle{

	/**
	 * NUMBER and NAME are the starting values of numberProp, displayProp and editSearchProp.
	 * LONG_NUMBER, FULL_NAME, NUMBER and NAME are also the placeholder words replaced in display
	 * and search templates. BOS_ENTITY_METADATA is the resource project passed to
	 * ResManager.loadKDString.
	 */
	private static final String NUMBER = "number", BOS_ENTITY_METADATA = "bos-entity-metadata", NAME = "name", LONG_NUMBER = "longNumber", FULL_NAME = "fullName", SIMPLE_NAME = "simplename";
	/**
	 * Starts as "number" but is set to null by afterClone; getNumberProp then refills it from the
	 * referenced type's number property.
	 */
	private String numberProp = NUMBER;
	private String orgProp;
	/**
	 * Either a single key or a template holding placeholder words. getDispProp treats only the
	 * exact value "name" as the name property, and getDataByPropertyForExtBosOrg reads org long
	 * numbers and full names only when this text mentions them.
	 */
	private String displayProp = NAME;
	/** 查询过滤中编辑框搜索的字段 **/
	private String editSearchProp = NUMBER;
	private String lookupProp;
	/**
	 * Lazily cached lookups into the referenced type; afterClone sets both to null so a clone
	 * resolves them against its own type.
	 */
	private IDataEntityProperty numbProp;
	private IDataEntityProperty dispProp;
	/**
	 * Companion property that receives the referenced record's primary key in setRefId; it also
	 * supplies getCompareProp, getDbType and, when it is an IValidatorHanlder, the value
	 * comparator.
	 */
	private IDataEntityProperty refIdProp;
	/**
	 * Exposed through getBaseEntityId/setBaseEntityId; compared with "bos_org" and "bos_adminorg"
	 * in applyDefaultValue and getDataByPropertyForExtBosOrg.
	 */
	private String baseEntityName;
	/**
	 * 是否忽略引用的基础资料的验证
	 */
	private boolean ignoreRefCheck = false;
	/**
	 * Serialized default-value settings; applyDefaultValue obtains its default from the model's
	 * IDefValueProvider or IFieldHandle.getFieldDefaultValue2, both of which receive this
	 * property.
	 */
	private String defValue;
	private FieldDefValue defValue2;
	private int features;

	/**
	 * Comma-separated group ids that getCompareTypes hands to FilterMetadata to list the allowed
	 * compare types.
	 */
	protected String compareGroupID = "0,1,2";
	/**
	 * BASE_TREE_TPL is compared with each comma-separated entry of a type's inherit path in
	 * isBaseTreeTpl; BOS_ORG is searched for as a substring of the inherit path in isExtBosOrg.
	 */
	private static final String BASE_TREE_TPL = "b0d31cea000001ac", BOS_ORG = "73f9bf0200001dac";
	private String layoutId = "";
	private boolean groupControl;
	@SdkInternal
	protected String defaultCompareTypeId = "67";
	@SdkInternal
	protected String defaultMultiCompareTypeId = "17";
	private boolean mustInput;
	private String mustInputCondition;

	@SdkInternal
	protected String filterControlType = "basedata";
	/**
	 * Shared across instances; receives the type-mismatch warnings of checkValueRefType and the
	 * errors swallowed by verifyBDRight.
	 */
	private static Log log = LogFactory.getLog("ComplexAndObjectTypeLogger");
	/**
	 * Marked transient, so default Java serialization skips it; the metadata layer reads and
	 * writes it through the ComplexPropertyAttribute getter.
	 */
	private transient CompareTypeConfig compareTypeConfig;

	@Override
	@SimplePropertyAttribute(name = "SupportQingAnalysis")
	@DefaultValueAttribute("true")
	public boolean isSupportQingAnalysis() {
		return supportQingAnalysis;
	}

	@Override
	public void setSupportQingAnalysis(boolean value) {
		this.supportQingAnalysis = value;
	}

	@Override
	@ComplexPropertyAttribute
	public CompareTypeConfig getCompareTypeConfig() {
		return compareTypeConfig;
	}

	@Override
	public void setCompareTypeConfig(CompareTypeConfig compareTypeConfig) {
		this.compareTypeConfig = compareTypeConfig;
	}

	@Override
	public void setFilterControlType(String filterControlType) {
		this.filterControlType = filterControlType;
	}

	@Override
	public String getFilterControlType() {
		return this.filterControlType;
	}

	/**
	 * Properties cleared by setFlexId. The getter returns this same list, not a copy, so changes
	 * made by callers change this property's state.
	 */
	private List<IDataEntityProperty> relationControlledProp;
	/**
	 * Starts as true to match the DefaultValueAttribute on isSupportQingAnalysis.
	 */
	private boolean supportQingAnalysis = true;

	@KSMethod
	@SimplePropertyAttribute(name = "MustInput")
	public boolean isMustInput() {
		return mustInput;
	}

	@KSMethod
	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = "MustInputCondition")
	public String getMustInputCondition() {
		return mustInputCondition;
	}

	@Override
	public void setMustInputCondition(String mustInputCondition) {
		this.mustInputCondition = mustInputCondition;
	}

	@Override
	public void setDTValueFast(DynamicObject dataEntity, Object newValue) {
		// Swaps an incoming record for its name-version data relative to the owning entity before
		// storing it. Null and non-object values go straight to the superclass.
		if (newValue instanceof DynamicObject)
			newValue = NameVersionService.getInstance().getNameVersionData((DynamicObject) newValue, dataEntity);
		super.setDTValueFast(dataEntity, newValue);
	}

	@Override
    public void loadValue(Object dataEntity, Object value) {
        // The substitution runs only when both arguments are DynamicObjects, because
        // getNameVersionData needs the owning entity in that form; any other pair is loaded
        // unchanged.
        if (value instanceof DynamicObject && dataEntity instanceof DynamicObject) {
            value = NameVersionService.getInstance().getNameVersionData((DynamicObject)value, (DynamicObject)dataEntity);
        }
        super.loadValue(dataEntity, value);
    }

	/**
	 * 
	 * 基础资料字段的特征值
	 */
	@Override
	@KSMethod
	@SimplePropertyAttribute
	public int getFeatures() {
		return features;
	}

	@Override
	public void setFeatures(int features) {
		this.features = features;
	}

	/**
	 * Starts with dbIgnore set, matching the declared default on isDbIgnore, and creates the
	 * relation list up front so addRelationControlledProp and setFlexId never meet a null list.
	 */
	public BasedataProp() {
		setDbIgnore(true);
		relationControlledProp = new ArrayList<IDataEntityProperty>(10);
	}

	@Override
	public String getCompareGroupID() {
		return compareGroupID;
	}

	@Override
	public void setCompareGroupID(String compareGroupID) {
		this.compareGroupID = compareGroupID;
	}

	@Override
	public String getDefaultCompareTypeId() {
		return defaultCompareTypeId;
	}

	@Override
	public void setDefaultCompareTypeId(String defaultCompareTypeId) {
		this.defaultCompareTypeId = defaultCompareTypeId;
	}

	@Override
	public String getDefaultMultiCompareTypeId() {
		return defaultMultiCompareTypeId;
	}

	@Override
	public void setDefaultMultiCompareTypeId(String defaultMultiCompareTypeId) {
		this.defaultMultiCompareTypeId = defaultMultiCompareTypeId;
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = "DbIgnore")
	@DefaultValueAttribute("true")
	public boolean isDbIgnore() {
		return super.isDbIgnore();
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute
	public String getBaseEntityId() {
		return baseEntityName;
	}

	public void setBaseEntityId(String baseEntityName) {
		this.baseEntityName = baseEntityName;
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute
	@DefaultValueAttribute("name")
	public String getDisplayProp() {
		return displayProp;
	}

	public void setDisplayProp(String displayProp) {
		this.displayProp = displayProp;
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute
	public String getOrgProp() {
		return orgProp;
	}

	public void setOrgProp(String orgProp) {
		this.orgProp = orgProp;
	}

	@KSMethod
	@SimplePropertyAttribute(name = "GroupControl")
	public boolean isGroupControl() {
		return this.groupControl;
	}

	/**
	 * 控制基础资料分组
	 * 
	 * @param groupControl
	 *            True/False
	 */
	@Override
	public void setGroupControl(boolean groupControl) {
		this.groupControl = groupControl;
	}

	@Override
	@SimplePropertyAttribute
	@DefaultValueAttribute("number")
	public String getNumberProp() {
		// numberProp is null only after afterClone or setNumberProp(null). In that case the name
		// of the type's number property is cached; if getNumbProp also returns null, null is
		// returned and the lookup is retried on the next call.
		if (numberProp == null) {
			IDataEntityProperty numProp = getNumbProp();
			if (numProp != null) {
				numberProp = numProp.getName();
			}
		}
		return numberProp;
	}

	public void setNumberProp(String numberProp) {
		this.numberProp = numberProp;
	}

	/**
	 * lookupProp属性已弃用
	 * 
	 * @deprecated
	 */
	@SdkInternal
	@Deprecated
	@KSMethod
	@SimplePropertyAttribute
	public String getLookupProp() {
		return lookupProp;
	}

	/**
	 * lookupProp属性已弃用
	 * 
	 */
	@SdkInternal
	@Deprecated
	public void setLookupProp(String lookupProp) {
		this.lookupProp = lookupProp;
	}

	@Override
	public Class<?> getPropertyType() {
		return ((DynamicObjectType) getComplexType()).getClrType();
	}

	@Override
	@KSMethod
	public IDataEntityProperty getDispProp() {
		// Only the exact value "name" selects the name property. Any other displayProp, including
		// templates such as "number name" or "fullName", falls back to the number property. The
		// complex type must be a BasedataEntityType or the cast fails.
		if (dispProp == null) {
			BasedataEntityType type = (BasedataEntityType) getComplexType();
			if (NAME.equals(getDisplayProp()))
				dispProp = type.getProperties().get(type.getNameProperty());
			else
				dispProp = type.getProperties().get(type.getNumberProperty());
		}

		return dispProp;
	}

	@KSMethod
	public IDataEntityProperty getNumbProp() {
		// Cached after the first lookup until afterClone clears it; getNumberProp depends on this
		// to recover numberProp.
		if (numbProp == null) {
			BasedataEntityType type = (BasedataEntityType) getComplexType();
			numbProp = type.getProperties().get(type.getNumberProperty());
		}
		return numbProp;
	}

	@KSMethod
	@SimplePropertyAttribute
	@DefaultValueAttribute("number")
	public String getEditSearchProp() {
		return editSearchProp;
	}

	public void setEditSearchProp(String editSearchProp) {
		this.editSearchProp = editSearchProp;
	}

	/**
	 * Example: with displayProp "number", a record numbered "A01" and named "Cash" gives "A01";
	 * with "name" it gives "Cash". A non-record input gives an array of empty strings, so every
	 * placeholder becomes "" and any other text in displayProp stays as written.
	 */
	public String getDisplayValue(Object basedataObj) {
		String[] EMPTY_ARRAY = new String[0];
		Object result = getBindingBasedataValue(basedataObj, getDisplayProp());
		Object[] arr = result instanceof Object[] ? (Object[]) result : EMPTY_ARRAY;
		// getBindingBasedataValue returns five slots and a non-array result becomes an empty
		// array; padding to six with nulls keeps the reads of indexes 3 and 4 in bounds, and blank
		// or null slots become "".
		if (arr.length < 6)
			arr = Arrays.copyOf(arr, 6);
		String number = StringUtils.isBlank(arr[0]) ? "" : arr[0].toString(),
				name = StringUtils.isBlank(arr[1]) ? "" : arr[1].toString(),
				longNumber = StringUtils.isBlank(arr[3]) ? "" : arr[3].toString(),
				fullName = StringUtils.isBlank(arr[4]) ? "" : arr[4].toString();
		// Slot 2, the search text, is not used here; only the number, name, long number and full
		// name slots feed the template.
		return StringUtils.replaceEach(getDisplayProp(), new String[] { LONG_NUMBER, FULL_NAME, NUMBER, NAME },
				new String[] { longNumber, fullName, number, name });

	}

	/**
	 * Serialized as ShowUsed with a declared default of true, which matches this starting value.
	 */
	private boolean showUsed = true;

	/**
	 * 描述：用于控制基础资料的查询、打开、引用、新增资料是否展示可用标志。
	 * 
	 * default: true;
	 * 
	 * @return true: 显示“可用”， false:不显示“可用”
	 */
	@Override
	@SimplePropertyAttribute(name = "ShowUsed")
	@DefaultValueAttribute("true")
	public boolean isShowUsed() {
		return showUsed;
	}

	/**
	 * 描述：用于控制基础资料的查询、打开、引用、新增资料是否展示可用标志。
	 * 
	 * default: true;
	 * 
	 * @param isShowUsed
	 *            是否展示“可用”标志
	 */

	public void setShowUsed(boolean isShowUsed) {
		this.showUsed = isShowUsed;
	}

	@SimplePropertyAttribute(name = "IgnoreRefCheck")
	public boolean isIgnoreRefCheck() {
		return ignoreRefCheck;
	}

	public void setIgnoreRefCheck(boolean ignoreRefCheck) {
		this.ignoreRefCheck = ignoreRefCheck;
	}

	@KSMethod
	public List<IDataEntityProperty> getRelationControlledProp() {
		return relationControlledProp;
	}

	/**
	 * No duplicate check; adding the same property twice only makes setFlexId clear it twice.
	 */
	public void addRelationControlledProp(IDataEntityProperty prop) {
		relationControlledProp.add(prop);
	}

	@Override
	@KSMethod
	public IDataEntityType getComplexType() {
		return super.getComplexType();
	}

	/*
	 * 获取弹性域属性key的方法
	 */
	public String getFlexPropertyKey() {
		// Falls back to the master type's flex property when the master-id type is
		// MASTERIDTYPE_OTHER. Throws KDException when neither defines one.
		String entityNumber = this.getBaseEntityId();
		// The cast requires the referenced type to be a BasedataEntityType; with a master-id type
		// of MASTERIDTYPE_OTHER, the master-id property must be a MasterBasedataProp.
		BasedataEntityType bdType = (BasedataEntityType) this.getComplexType();
		String flexPropertyKey = bdType.getFlexProperty();
		if (StringUtils.isBlank(flexPropertyKey)) {
			if (bdType.getMasteridType() == BasedataEntityType.MASTERIDTYPE_OTHER) {
				MasterBasedataProp masterProp = (MasterBasedataProp) bdType.getProperty(bdType.getMasteridPropName());
				flexPropertyKey = ((BasedataEntityType) masterProp.getComplexType()).getFlexProperty();
			}
		}
		if (StringUtils.isBlank(flexPropertyKey)) {
			// The message is filled with the complex type's display name and this field's base
			// entity id.
			throw new KDException(BosErrorCode.findPropertyFailed, String.format(
					ResManager.loadKDString("基础资料“%1$s（%2$s）”未定义弹性域属性。", "BasedataProp_0", BOS_ENTITY_METADATA),
					getDynamicComplexPropertyType().getDisplayName(), entityNumber));
		}
		return flexPropertyKey;
	}

	/**
	 * 描述：给基础资料字段赋值。
	 * 
	 * @param model
	 * @param dataEntity
	 * @param value      基础资料字段值，可传入 {@link DynamicObject},
	 *                   或基础资料主键值，随着基础资料主键类型不同，通过{@link #convertPKValueType(DynamicObjectType, Object)}
	 *                   来转换。
	 */
	@KSMethod
	@Override
	public void setFieldValue(IDataModel model, Object dataEntity, Object value) {
		Object pkValue = null;
		// Null or an empty string clears the field through setValueFast, which also resets
		// refIdProp to "" or 0 depending on the key type.
		if (value == null || value instanceof String && ((String) value).isEmpty()) {
			setValueFast(dataEntity, null);
			return;
		}
		DynamicObjectType dt = (DynamicObjectType) this.getComplexType(dataEntity);
		DynamicObject dynamicObject = null;
		if (!(value instanceof DynamicObject)) {
			// A raw key is first converted to the key type, for example "100" becomes 100L for a
			// Long key. If it then counts as empty under the value comparator, the method returns
			// and leaves the current value as it was; only null or "" input clears the field.
			pkValue = convertPKValueType(dt, value);
			if (pkValue == null || this.getValueComparator().compareValue(pkValue)) {
				return;
			}

			// The record is loaded through the model. If nothing is found for the key, the lookup
			// yields null and the method returns without changing the field.
			Map<Object, DynamicObject> mapObjects = model.loadReferenceDataBatch(dt, new Object[] { pkValue });
			dynamicObject = mapObjects.get(pkValue);

		} else {
			dynamicObject = (DynamicObject) value;
			// A record whose type differs from the field's complex type is reloaded by its key so
			// the stored object has the expected type. If that record has no key, it is stored as
			// it was passed in.
			if (dt != null && !checkValueRefType(dataEntity, value)) {
				if (dynamicObject.getPkValue() != null) {
					pkValue = dynamicObject.getPkValue();
					Map<Object, DynamicObject> mapObjects = model.loadReferenceDataBatch(dt, new Object[] { pkValue });
					dynamicObject = mapObjects.get(pkValue);
				}
			}
		}
		if (dynamicObject == null) {
			return;
		}
		setValueFast(dataEntity, dynamicObject);
	}

	@Override
	public void setValueFast(Object dataEntity, Object value) {
		// The result of the check is ignored here, so a mismatched record is still stored; the
		// check's only effect is the optional warning log. The id is written before the object.
		checkValueRefType(dataEntity, value);
		setRefId(dataEntity, value);
		super.setValueFast(dataEntity, value);
	}

	/**
	 * 描述：按引用类型的主键自动做String/Long/Varchar/Int的类型转换
	 * 
	 * 
	 * @param refType
	 * @param pkValue
	 */
	public Object convertPKValueType(DynamicObjectType refType, Object pkValue) {

		// Examples: "123" with a Long key gives 123L; a blank string with a Long key gives 0L;
		// Integer 5 with a Long key gives 5L; Long 7 with a Varchar key gives "7". Every other
		// combination, such as a Long with a Long key, is returned unchanged. A non-numeric string
		// with a Long key makes Long.parseLong throw NumberFormatException.
		if (pkValue == null)
			return pkValue;

		Object pkValue2 = null;
		if (pkValue.getClass() == String.class && refType.getPrimaryKey() instanceof LongProp) {
			pkValue2 = StringUtils.isBlank(pkValue) ? 0 : Long.parseLong((String) pkValue);
		} else if (pkValue.getClass() == Integer.class && refType.getPrimaryKey() instanceof LongProp) {
			pkValue2 = Long.parseLong(String.valueOf(pkValue));

		} else if (!(pkValue.getClass() == String.class) && refType.getPrimaryKey() instanceof VarcharProp) {
			pkValue2 = pkValue.toString();

		} else if (pkValue.getClass() == String.class && refType.getPrimaryKey() instanceof VarcharProp) {
			pkValue2 = pkValue;

		} else {
			pkValue2 = pkValue;
		}
		return pkValue2;
	}

	/**
	 * 描述：用作检查赋值类型是否合法
	 * 
	 * @param dataEntity
	 * @param value
	 */
	private boolean checkValueRefType(Object dataEntity, Object value) {
		// Returns true when there is nothing to compare (no entity, a non-record value, or no
		// complex type) or when the extend names match ignoring case. Otherwise it returns false,
		// which setFieldValue uses to decide whether to reload the record by its key.
		if (dataEntity == null) {
			return true;
		}
		if (!(value instanceof DynamicObject)) {
			return true;
		}
		DynamicObjectType dt = (DynamicObjectType) this.getComplexType(dataEntity);
		if (dt == null) {
			return true;
		}
		String complexType = dt.getExtendName();
		String objectType = ((DynamicObject) value).getDynamicObjectType().getExtendName();
		if (StringUtils.equalsIgnoreCase(complexType, objectType)) {
			return true;
		}
		// Logging a mismatch is enabled only by the JVM system property
		// checkBasePropSetValue=true. The KDException is never thrown; its stack trace is captured
		// only so the warning shows the calling path.
		String checkBasePropSetValue = System.getProperty("checkBasePropSetValue");
		if ("true".equals(checkBasePropSetValue)) {
			KDException exp = new KDException(
					new ErrorCode("BasedataProp_checkValueRefType", ResManager.loadKDString("基础资料不合法赋值",
							"BasedataProp_1", BOS_ENTITY_METADATA)));
			StringWriter stringWriter = new StringWriter();
			exp.printStackTrace(new PrintWriter(stringWriter));

			String msg = String.format("expect refType:%s, actual refType: %s. %s%s", complexType, objectType,
					System.getProperty("line.separator"), stringWriter.getBuffer().toString());
			log.warn(msg);
		}
		return false;
	}

	private void setRefId(Object dataEntity, Object value) {
		// Without a refIdProp nothing is mirrored. A record writes its primary key; null writes ""
		// for String keys and 0 otherwise; any other non-null value leaves the id property
		// unchanged.
		if (this.getRefIdProp() == null) {
			return;
		}
		if (value instanceof DynamicObject) {
			DynamicObject dynamicObject = (DynamicObject) value;
			getRefIdProp().setValueFast(dataEntity, dynamicObject.getPkValue());
		} else if (value == null) {
			DynamicObjectType dt = (DynamicObjectType) this.getComplexType();
			if (dt.getPrimaryKey().getPropertyType().equals(String.class)) {
				getRefIdProp().setValueFast(dataEntity, "");
			} else {
				getRefIdProp().setValueFast(dataEntity, 0);
			}
		}
	}

	/**
	 * Resets each relation-controlled property on the given entity to null; an empty or missing
	 * list is a no-op.
	 */
	private void setFlexId(Object dataEntity) {
		List<IDataEntityProperty> relationProp = this.getRelationControlledProp();
		if (relationProp == null || relationProp.isEmpty()) {
			return;
		}
		for (IDataEntityProperty prop : relationProp) {
			prop.setValueFast(dataEntity, null);
		}
	}

	@KSMethod
	public IDataEntityProperty getRefIdProp() {
		return refIdProp;
	}

	public void setRefIdProp(IDataEntityProperty refIdProp) {
		this.refIdProp = refIdProp;
	}

	@Override
	public DynamicProperty getCompareProp() {
		// The cast requires refIdProp to be a DynamicProperty; getValidators uses the result as
		// the property that the required check reads.
		return (DynamicProperty) getRefIdProp();
	}

	/**
	 * 如果关联的refIdProp是字符串类型,表示基础资料的id允许空字符串,需检查是否为空字符串
	 */
	@Override
	public IValueComparator getValueComparator() {
		// When refIdProp provides its own comparator, that one decides emptiness. The fallback
		// treats null and any value whose text is empty as empty: "" counts as empty, but 0L does
		// not.
		if (getRefIdProp() instanceof IValidatorHanlder) {
			return ((IValidatorHanlder) getRefIdProp()).getValueComparator();
		}

		return o -> {
			if (o == null) {
				return true;
			}

			return o != null && StringUtils.isEmpty(o.toString());

		};
	}

	@Override
	public List<AbstractValidator> getValidators() {
		List<AbstractValidator> defaultValidators = new ArrayList<>();
		// A validator is built only for must-input fields, and it checks the id property rather
		// than the object value. The must-input condition is copied onto the id property first
		// when that property can hold one. Otherwise the list is empty.
		if (mustInput) {
			DynamicProperty refProp = getCompareProp();
			if (refProp instanceof IFieldRuleHandle) {
				((IFieldRuleHandle) refProp).setMustInputCondition(this.getMustInputCondition());
			}
			RequiredValidator requiredValidator = new RequiredValidator(refProp, this.getName(),
					this.getDisplayName().toString(), this.getValueComparator());
			defaultValidators.add(requiredValidator);
		}
		return defaultValidators;
	}

	@Override
	@SimplePropertyAttribute
	public String getDefValue() {
		return defValue;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

	@Override
	@ComplexPropertyAttribute
	public FieldDefValue getDefValue2() {
		return defValue2;
	}

	public void setDefValue2(FieldDefValue defValue2) {
		this.defValue2 = defValue2;
	}

	@Override
	public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {
		// A context variable named after this field takes priority. Otherwise the model's
		// default-value provider is used, with defValue2 preferred over defValue; without a
		// provider, IFieldHandle.getFieldDefaultValue2 computes the value.
		Object value = model.getContextVariable(this.getName());
		if (value == null) {
			IDefValueProvider defValueProvider = model.getService(IDefValueProvider.class);
			DefaultValueCalculator defValCalculator = new DefaultValueCalculator(model, dataEntity, rowIndex);

			if (defValueProvider == null) {
				value = IFieldHandle.getFieldDefaultValue2(model, dataEntity, defValCalculator, this);
			} else {
				Object defValue = defValueProvider.getDefValue(this);
				FieldDefValue defValue2 = defValueProvider.getDefValue2(this);
				if (defValue2 != null) {
					value = defValCalculator.getValue2(model, dataEntity, this, defValue2);
				} else {
					value = defValCalculator.getValue(this, defValue);
				}
			}
		}
		// 默认值需经过基础资料权限校验
		value = verifyBDRight(model, value, dataEntity);
		// verifyBDRight may replace the value with null, and a null default leaves the field as it
		// was rather than clearing it.
		if (value != null) {
			this.setFieldValue(model, dataEntity, value);
		}
		// For fields on bos_org that are neither ItemClassProp nor OrgProp, a missing default or
		// one whose text is "0" is replaced by the root org id in single mode. This assignment
		// happens after, and outside, the permission check above.
		if ("bos_org".equals(this.getBaseEntityId()) && !(this instanceof ItemClassProp)
				&& !(this instanceof OrgProp)
				&& (value == null || "0".equals(value.toString()))) {
					if (CoreLicenseServiceUtils.isXKSingleMode()) {
						IOrgService orgService = ServiceFactory
								.getService(IOrgService.class);
						this.setFieldValue(model, dataEntity,
								orgService.getRootOrgId());
					}

				}

	}
	@Override
	public boolean isSysField() {
		return false;
	}

	@Override
	public List<CompareType> getCompareTypes() {
		// The list depends only on compareGroupID, so changing that id string changes which
		// compare types the filter offers.
		return FilterMetadata.get().getCompareTypes(compareGroupID);
	}

	@Override
	public List<Map<String, Object>> createEntityTreeNodes(EntityTreeNode parentEntityTreeNode) {
		// Delegates with isAllNode true, so fields without an alias still produce nodes.
		return createEntityTreeNodes(parentEntityTreeNode, true);
	}

	@Override
	public List<Map<String, Object>> createEntityTreeNodes(EntityTreeNode parentEntityTreeNode, boolean isAllNode) {

		List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>();
		MainEntityType bdType = (MainEntityType) getComplexType();
		// With isAllNode false, a field with a blank alias contributes no nodes; a missing
		// referenced type also yields an empty list.
		if (bdType == null || !isAllNode && StringUtils.isBlank(this.getAlias()))
			return cols;

		String nameKey = "", numberKey = "";
		if (bdType instanceof BasedataEntityType) {
			BasedataEntityType dt = (BasedataEntityType) bdType;
			nameKey = dt.getNameProperty();
			numberKey = dt.getNumberProperty();
		}
		Map<String, IDataEntityProperty> fields = bdType.getAllFields();
		EntityTreeNode entityTreeNode = new EntityTreeNode(this.getName(), this.getDisplayName().toString(),
				parentEntityTreeNode.getTreeNodeKey(), parentEntityTreeNode.getTreeNodeName(),
				parentEntityTreeNode.isEntry(),
				true,
				parentEntityTreeNode.getBasedataTypeEnum() == BasedataTypeEnum.MulBaseData
						? BasedataTypeEnum.MulBaseData
						: BasedataTypeEnum.BaseData,
				getBaseEntityId());
		entityTreeNode.setFieldPropAliasEmpty(StringUtils.isBlank(this.getAlias()));
		// isLastLevel compares the depth of the new node's dotted key with the parent's level
		// minus one. At the last level only the id, name and number fields recurse; at other
		// levels every field does. Fields whose parent is an entry type are always skipped.
		for (IDataEntityProperty refProp : fields.values()) {
			// 根据级次判断哪些下级基础资料A下的属性是需要的
			boolean isLastLevel = entityTreeNode.getTreeNodeKey().split("\\.").length == parentEntityTreeNode.getLevel()
					- 1;
			// 最后一级只保留主键、名称和编码字段，其他级次保留全部字段
			if ((isLastLevel && ("id".equals(refProp.getName()) || nameKey.equals(refProp.getName())
					|| numberKey.equals(refProp.getName()))
					|| !isLastLevel)) {
				if (refProp instanceof IFieldHandle && !(refProp.getParent() instanceof EntryType)) {
					cols.addAll(((IFieldHandle) refProp).createEntityTreeNodes(entityTreeNode, isAllNode));
				}
			}
		}
		return cols;
	}

	@Override
	public FilterField createFilterField(MainEntityType mainType, String refPropKey) {
		IDataEntityProperty refProp1 = null, refProp2 = null;
		String refEntityId = getBaseEntityId();

		String[] keys = refPropKey.split("\\.");

		if (keys.length > 1) {
			BasedataEntityType bdType1 = (BasedataEntityType) getComplexType();
			refProp1 = bdType1.findProperty(keys[1]);
			refEntityId = bdType1.getName();

			if (refProp1 instanceof IBasedataField && keys.length > 2) {
				BasedataEntityType bdType2 = null;
				if (refProp1 instanceof BasedataProp) {
					bdType2 = (BasedataEntityType) ((IBasedataField) refProp1).getComplexType();
					refProp2 = bdType2.findProperty(keys[2]);
					refEntityId = bdType2.getName();
				}
				else if (refProp1 instanceof MulBasedataProp && keys.length > 3) {
					// For a multi-select reference, the third segment names the basedata property
					// inside the collection item type and the fourth the target property. A path
					// through it therefore needs four segments; a shorter one stops at the field.
					DynamicObjectType dynamicCollectionItemPropertyType = ((MulBasedataProp) refProp1).getDynamicCollectionItemPropertyType();
					bdType2 = (BasedataEntityType) ((BasedataProp) dynamicCollectionItemPropertyType.getProperty(keys[2])).getComplexType();
					refProp2 = bdType2.findProperty(keys[3]);
					refEntityId = bdType2.getName();
				}
			}
		}

		return new FilterField(mainType, this, refProp1, refProp2, refEntityId);
	}

	@Override
	public List<FilterField> createFilterFields(MainEntityType mainType) {
		String refEntityId;
		List<FilterField> filterFields = new ArrayList<FilterField>();
		MainEntityType bdType1 = (MainEntityType) getComplexType();
		if (bdType1 == null) {
			return filterFields;
		}

		for (IDataEntityProperty refProp1 : bdType1.getAllFields().values()) {
			refEntityId = bdType1.getName();
			if (refProp1 instanceof FieldProp) {
				FilterField filterField = new FilterField(mainType, this, refProp1, null, refEntityId);
				filterFields.add(filterField);
			}
			else if (refProp1 instanceof IBasedataField) {
				BasedataEntityType bdType2 = (BasedataEntityType) ((IBasedataField) refProp1).getComplexType();
				refEntityId = bdType2.getName();
				for (IDataEntityProperty refProp2 : bdType2.getAllFields().values()) {
					if (!(refProp2 instanceof IFieldHandle) || (refProp2 instanceof IBasedataField)) {
						continue;
					}
					FilterField filterField = new FilterField(mainType, this, refProp1, refProp2, refEntityId);
					filterFields.add(filterField);
				}
			}
		}
		return filterFields;
	}

	@Override
	public AnalysisField createAnalysisField(MainEntityType mainType, String refPropKey) {
		IDataEntityProperty refProp1 = null, refProp2 = null;
		String refEntityId = getBaseEntityId();

		String[] keys = refPropKey.split("\\.");

		if (keys.length > 1) {
			BasedataEntityType bdType1 = (BasedataEntityType) getComplexType();
			refProp1 = bdType1.findProperty(keys[1]);
			refEntityId = bdType1.getName();

			if (refProp1 instanceof BasedataProp && keys.length > 2) {
				BasedataEntityType bdType2 = (BasedataEntityType) ((IBasedataField) refProp1).getComplexType();
				refProp2 = bdType2.findProperty(keys[2]);
				refEntityId = bdType2.getName();
			}
		}

		return new AnalysisField(mainType, this, refProp1, refProp2, refEntityId);
	}

	@Override
	public List<AnalysisField> createAnalysisFields(MainEntityType mainType) {
		AnalysisField analysisField;
		String refEntityId;
		List<AnalysisField> analysisFields = new ArrayList<AnalysisField>();
		MainEntityType bdType1 = (MainEntityType) getComplexType();
		if (bdType1 == null) {
			return analysisFields;
		}

		for (IDataEntityProperty refProp1 : bdType1.getAllFields().values()) {
			refEntityId = bdType1.getName();

			// 排除一对多关系的字段
			if (!refEntityId.equals(refProp1.getParent().getName())) {
				continue;
			}

			if (refProp1 instanceof FieldProp) {
				analysisField = new AnalysisField(mainType, this, refProp1, null, refEntityId);
				if (analysisField.isAnalysis())
					analysisFields.add(analysisField);
			}
			else if (refProp1 instanceof BasedataProp) {
				BasedataEntityType bdType2 = (BasedataEntityType) ((BasedataProp) refProp1).getComplexType();
				refEntityId = bdType2.getName();
				for (IDataEntityProperty refProp2 : bdType2.getAllFields().values()) {
					analysisField = new AnalysisField(mainType, this, refProp1, refProp2, refEntityId);
					if (analysisField.isAnalysis())
						analysisFields.add(analysisField);
				}
				analysisField = new AnalysisField(mainType, this, refProp1, bdType2.getPrimaryKey(), refEntityId);
				if (analysisField.isAnalysis())
					analysisFields.add(analysisField);

				analysisField.setForeignkey(true);
			}
		}
		refEntityId = bdType1.getName();
		analysisField = new AnalysisField(mainType, this, bdType1.getPrimaryKey(), null, refEntityId);
		if (analysisField.isAnalysis())
			analysisFields.add(analysisField);

		analysisField.setForeignkey(true);

		return analysisFields;
	}

	@Override
	public void setFieldValueForWebApi(IDataModel model, Object dataEntity, Object value, boolean checkImportable) {

		// When checkImportable is set, a non-importable field throws a KDBizException naming the
		// display name, or the property name when the display name is blank.
		if (checkImportable && !isImportable()) {
			LocaleString dispName = this.getDisplayName();
			throw new KDBizException(String.format(
					ResManager.loadKDString("%s不允许导入", "BasedataProp_4", BOS_ENTITY_METADATA),
					StringUtils.isNotBlank(dispName) ? dispName.toString() : this.getName()));
		}

		// A record is stored directly, bypassing model.setValue. A Map contributes its "id" entry,
		// and other values go through the model.
		if (value instanceof DynamicObject) {
			this.setValueFast(dataEntity, value);
			return;
		}

		if (value instanceof Map) {
			value = ((Map<?, ?>) value).get("id");
		}

		model.setValue(this, (DynamicObject) dataEntity, value);
		// If the model resolved nothing and the field references the model's own entity type, the
		// raw value is written straight into refIdProp so the id is kept without a loaded record.
		if (this.getValueFast(dataEntity) == null
				&& StringUtils.equals(this.getBaseEntityId(), model.getDataEntityType().getName())) {
			getRefIdProp().setValueFast(dataEntity, value);
		}

	}

	@Override
	@SdkInternal
	protected void afterClone() {
		// Cached lookups are reset so the clone resolves them against its own type. editSearchProp
		// stays null afterwards, so getBindingBasedataValue falls back to the number for the
		// search slot.
		super.afterClone();
		this.dispProp = null;
		this.editSearchProp = null;
		this.numberProp = null;
		this.numbProp = null;
		// The id property is rebound by name to the clone's parent, so the clone writes ids
		// through its own property instead of the one it was copied from.
		if (getRefIdProp() != null) {
			this.setRefIdProp(this.getParent().getProperties().get(this.getRefIdProp().getName()));
		}
	}

	@Override
	public int getDbType() {
		// The column type comes from the id property, which must be a DynamicSimpleProperty.
		return ((DynamicSimpleProperty) getRefIdProp()).getDbType();
	}

	private String getDisplayPropertyName(String nameKey, String numberKey, String displayProp) {
		// Maps "number" (any case) to the type's number key and "name" to its name key, or to
		// "name" when the name key is blank. Any other text, including blank, is returned
		// unchanged.
		if (StringUtils.isNotBlank(displayProp)) {
			if (NUMBER.equalsIgnoreCase(displayProp))
				return numberKey;
			else if (NAME.equalsIgnoreCase(displayProp)) {
				if (StringUtils.isBlank(nameKey)) {
					return displayProp;
				} else {
					return nameKey;
				}
			} else
				return displayProp;
		}
		return displayProp;
	}

	/*
	 * 获取字段显示值
	 */
	@SdkInternal
	protected Map<String, Object> getPropertiesValueMap(DynamicObject dynamicObject, String... propertyNames) {
		// Requested names are the keys of the result. The primary-key name is read directly; every
		// other name is first mapped through getDisplayPropertyName, so "name" reads the type's
		// actual name property.
		BasedataEntityType dt = (BasedataEntityType) dynamicObject.getDataEntityType();
		String nameKey = dt.getNameProperty(), numberKey = dt.getNumberProperty();
		Map<String, Object> propertiesValueMap = new HashMap<>();
		String displayPropertyName;
		for (String propertyName : propertyNames) {
			if (!propertyName.equals(dt.getPrimaryKey().getName())) {
				displayPropertyName = getDisplayPropertyName(nameKey, numberKey, propertyName);
				propertiesValueMap.put(propertyName, dt.getProperty(displayPropertyName).getValue(dynamicObject));
			} else {
				propertiesValueMap.put(propertyName, dt.getPrimaryKey().getValue(dynamicObject));
			}
		}
		return propertiesValueMap;
	}

	public Object getBindingBasedataValue(Object v, String displayProp) {
		// Slots: 0 number, 1 name, 2 search text, 3 long number, 4 full name. A value that is not
		// a record returns five empty strings. A record whose type is not a BasedataEntityType is
		// read using this field's complex type.
		Object[] arr = { "", "", "", "", "" };
		if (v instanceof DynamicObject) {
			BasedataEntityType dt = null;
			if ((((DynamicObject) v).getDataEntityType() instanceof BasedataEntityType)) {
				dt = (BasedataEntityType) ((DynamicObject) v).getDataEntityType();
			} else {
				dt = (BasedataEntityType) this.getComplexType();
			}
			arr[0] = getDataByProperty(dt, v, dt.getNumberProperty());
			Object nameValue = getDataByProperty(dt, v, dt.getNameProperty());
			// getDataByProperty returns null only when the type has no name property, so in that
			// case the name slot repeats the number.
			if (nameValue == null) {
				arr[1] = arr[0];
			}
			else {
				arr[1] = nameValue;
			}

			// Tree types read longnumber and fullname directly. For bos_org and bos_adminorg those
			// slots are then overwritten from the org structure entries, so the org values win.
			if (isBaseTreeTpl(dt.getInheritPath())) {
				arr[3] = getDataByProperty(dt, v, "longnumber");
				arr[4] = getDataByProperty(dt, v, "fullname");
			}

			String bosName = dt.getName();
			if (isOrgType(bosName)) {
				arr[3] = getDataByPropertyForExtBosOrg(v, "longnumber");
				arr[4] = getDataByPropertyForExtBosOrg(v, "fullname");
			}

			// The search slot uses the same placeholder replacement as getDisplayValue but on
			// editSearchProp; for example "number" gives the record's number. A blank
			// editSearchProp falls back to the number slot.
			if (StringUtils.isNotBlank(this.getEditSearchProp())) {
				String number = StringUtils.isBlank(arr[0]) ? "" : arr[0].toString(), name = StringUtils.isBlank(arr[1]) ? "" : arr[1].toString(), longNumber = StringUtils.isBlank(arr[3]) ? "" : arr[3].toString(), fullName = StringUtils.isBlank(arr[4]) ? "" : arr[4].toString();
				arr[2] = StringUtils.replaceEach(this.getEditSearchProp(), new String[] { LONG_NUMBER, FULL_NAME, NUMBER, NAME }, new String[] { longNumber, fullName, number, name });
			} else
				arr[2] = arr[0];
		}
		return arr;
	}


	/**
	 * AssistantProp always counts as a tree type. Otherwise the inherit path must contain
	 * BASE_TREE_TPL as one exact comma-separated entry, not just as a substring.
	 */
	private boolean isBaseTreeTpl(String inheritPath) {
		// 辅助资料按树形基础资料处理
		if (this instanceof AssistantProp) {
			return true;
		}

		if (StringUtils.isNotBlank(inheritPath)) {
			String[] split = inheritPath.split(",");
			for (String path : split) {
				if (StringUtils.equals(BASE_TREE_TPL, path)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isOrgType(String name) {
		// Only the exact names bos_org and bos_adminorg count.
		if (!StringUtils.equals("bos_org", name) && !StringUtils.equals("bos_adminorg", name)) {
			return false;
		}
		return true;
	}

	// 预加载的组织数据，按主键索引
	private Map<Object, DynamicObject> orgDatas = new HashMap<>(16);

	public void setOrgDatas(Map<Object, DynamicObject> orgDatas) {
		this.orgDatas = orgDatas;
	}

	// 是否重新load 默认为false
	private boolean isNeedReLoad = false;

	public void setNeedReLoad(boolean isNeedReLoad) {
		this.isNeedReLoad = isNeedReLoad;
	}

	private String viewNumber = "";

	public void setViewNumber(String viewNumber) {
		this.viewNumber = viewNumber;
	}

	private String orgFuncId = "";

	public void setOrgFuncId(String orgFuncId) {
		this.orgFuncId = orgFuncId;
	}

	private String orgFunc;

	@KSMethod
	@SimplePropertyAttribute
	public String getOrgFunc() {
		return this.orgFunc;
	}

	public void setOrgFunc(String orgFunc) {
		this.orgFunc = orgFunc;
	}


	private Object getDataByPropertyForExtBosOrg(Object data, String key) {
		// Skips work unless displayProp asks for this key: it must equal the key ignoring case or
		// contain it after lowercasing. For example, displayProp "fullName" lowercases to
		// "fullname" and matches the key "fullname" but not "longnumber".
		if (!key.equalsIgnoreCase(this.displayProp) && !this.displayProp.toLowerCase().contains(key)) {
			return "";
		}

		DynamicObject dy = (DynamicObject) data;

		DynamicObjectCollection collection;
		// 需要重新加载时，取预加载的组织数据
		if (this.isNeedReLoad && !orgDatas.isEmpty()) {
			// With reloading enabled, the structure entries come from the preloaded record rather
			// than from the value itself.
			collection = orgDatas.get(dy.getPkValue()).getDynamicObjectCollection("structure");
		} else {
			if (!dy.containsProperty("structure")) {
				return "";
			}
			collection = dy.getDynamicObjectCollection("structure");
		}
		if (collection == null) {
			return "";
		}
		if (collection.isEmpty()) {
			return "";
		}

		for (DynamicObject dobj : collection) {
			// An entry without a view property, or with a null view, ends the whole search with
			// "", even if later entries might match.
			if (!dobj.containsProperty("view")) {
				return "";
			}
			DynamicObject viewObj = dobj.getDynamicObject("view");
			if (viewObj == null) {
				return "";
			}
			// An explicit view number takes priority: only the entry whose view number equals it
			// supplies the value, and the other branches are never reached.
			if (StringUtils.isNotBlank(this.viewNumber)) {
				String viewNum = viewObj.getString("number");
				if (this.viewNumber.equals(viewNum)) {
					return dobj.get(key) == null ? "" : dobj.get(key).toString();
				}
				continue;
			}
			// 未指定视图，且职能不为01和15时，优先按默认视图的树类型匹配
			if (StringUtils.isBlank(this.viewNumber) && StringUtils.isNotBlank(this.orgFuncId)
					&& !"01".equals(orgFuncId) && !"15".equals(orgFuncId)) {
				// Reached when no view number is set and orgFuncId is set to something other than
				// "01" or "15". The entry must be the default view with a tree type equal to
				// orgFuncId; views without those properties fall back to matching their number.
				if (viewObj.containsProperty("isdefault") && viewObj.containsProperty("treetype")) {
					boolean isDefault = viewObj.getBoolean("isdefault");
					String treeType = viewObj.getString("treetype");
					if (isDefault && this.orgFuncId.equals(treeType)) {
						return dobj.get(key) == null ? "" : dobj.get(key).toString();
					}
					continue;
				}
				String viewNum = viewObj.getString("number");
				if (this.orgFuncId.equals(viewNum)) {
					return dobj.get(key) == null ? "" : dobj.get(key).toString();
				}
				continue;
			}
			// With no function id, bos_org defaults to "15" and bos_adminorg to "01". The default
			// is written into the field, so it persists for later calls on this instance.
			if (StringUtils.isBlank(this.orgFuncId)) {
				if ("bos_org".equals(this.getBaseEntityId())) {
					this.orgFuncId = "15";
				} else if ("bos_adminorg".equals(this.getBaseEntityId())) {
					this.orgFuncId = "01";
				}
			}
			String viewNum = viewObj.getString("number");
			if (this.orgFuncId.equals(viewNum)) {
				return dobj.get(key) == null ? "" : dobj.get(key).toString();
			}
		}
		return "";
	}

	/**
	 * A missing property gives null when the key is the type's name property and "" otherwise;
	 * getBindingBasedataValue relies on that null for its name fallback. Locale strings are
	 * reduced to text, and null values become "".
	 */
	private Object getDataByProperty(BasedataEntityType dt, Object data, String key) {
		IDataEntityProperty property = dt.findProperty(key);
		if (property == null) {
			if (key.equals(dt.getNameProperty())) {
				return null;
			}
			return "";
		}
		Object value = property.getValueFast(data);
		if (value instanceof ILocaleString) {
			value = value.toString();
		}
		if (value == null) {
			value = "";
		}
		return value;

	}

	private boolean isExtBosOrg(String inheritPath, String name) {
		// True for bos_org itself or for any type whose inherit path contains BOS_ORG as a
		// substring.
		if (!StringUtils.equals("bos_org", name) && !StringUtils.contains(inheritPath, BOS_ORG)) {
			return false;
		}
		return true;
	}

	@SimplePropertyAttribute
	public String getLayoutId() {
		return this.layoutId;
	}

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	/**
	 * 描述：判断两个基础资料字段是否来自同一主档（本身或其主数据实体相同）
	 */
	public boolean isFromSampleMaster(IDataEntityProperty otherProp) {

		// Each side contributes its own type name plus, when its master-id type is
		// MASTERIDTYPE_OTHER, its master entity id. For example, a field on type x with master m
		// and a field on type m share "m" and return true. A non-basedata property always returns
		// false.
		if (!(otherProp instanceof BasedataProp)) {
			return false;
		}
		Set<String> entityNumbers1 = parseMasterEntity((BasedataProp) otherProp);
		Set<String> entityNumbers2 = parseMasterEntity(this);
		for (String number : entityNumbers1) {
			if (entityNumbers2.contains(number)) {
				return true;
			}
		}
		return false;
	}

	private Set<String> parseMasterEntity(BasedataProp bdProp) {
		Set<String> entityNumbers = new HashSet<>();
		if (bdProp.getComplexType() instanceof BasedataEntityType) {
			BasedataEntityType bdType = (BasedataEntityType) bdProp.getComplexType();
			entityNumbers.add(bdType.getName());
			if (bdType.getMasteridType() == BasedataEntityType.MASTERIDTYPE_OTHER && StringUtils.isNotBlank(bdType.getMasteridPropName())) {
				IDataEntityProperty masterProp = bdType.findProperty(bdType.getMasteridPropName());
				if (masterProp instanceof MasterBasedataProp) {
					entityNumbers.add(((MasterBasedataProp) masterProp).getBaseEntityId());
				}
			}
		}
		return entityNumbers;
	}

	// 适用于基础资料核算字段，显示单引用，多引用基础资料
	@Override
	public Object getBasePropDisplayValue(Object basedataObj) {
		// The argument is the entity that holds this field. A record value is turned into display
		// text; any other value, including null, is returned as read.
		Object value = this.getValueFast(basedataObj);
		if (value instanceof DynamicObject) {
			return this.getDisplayValue(value);
		}
		return value;
	}

	/**
	 * Picks VarcharProp for a String primary key and LongProp otherwise, including when there is
	 * no key. The new property is returned without being assigned to refIdProp.
	 */
	public DynamicSimpleProperty createRefIDProp() {
		DynamicSimpleProperty pRefId;
		ISimpleProperty primaryKey = this.getComplexType().getPrimaryKey();
		if (primaryKey != null && primaryKey.getPropertyType() == String.class) {
			pRefId = new VarcharProp(true);
		} else {
			pRefId = new LongProp(true);
		}
		return pRefId;
	}

	@Override
	public List<AbstractRule> getFieldRules(FieldRuleArgs args) {
		List<AbstractRule> rules = new ArrayList<>(1);
		IDataEntityProperty triggerProperty = args.getTriggerProperty();
		// The condition and must-input flag are read from the trigger property, but the rule is
		// built for this field. It returns an empty list unless the trigger is a BasedataProp that
		// is must-input and has a non-blank condition.
		if (!(triggerProperty instanceof BasedataProp)) {
			return new ArrayList<>();
		}
		BasedataProp triggerProp = (BasedataProp) triggerProperty;
		String mustCondition = triggerProp.getMustInputCondition();
		if(StringUtils.isBlank(mustCondition)||!triggerProp.isMustInput()){
			return new ArrayList<>();
		}
		// The condition is JSON. Its RuleDescription, RuleCondition and Id entries are cast to
		// String, so each must be a string or absent.
		@SuppressWarnings("unchecked")
		Map<String, Object> mustConditionMap = (Map<String, Object>) SerializationUtils.fromJsonString(mustCondition, Map.class);
		Object description = mustConditionMap.get("RuleDescription");
		Object condition = mustConditionMap.get("RuleCondition");
		Object id = mustConditionMap.get("Id");
		AbstractRule mustInputConditionRule = new FieldMustInputBR(this.getName(), this.getDisplayName().toString());
		mustInputConditionRule.setSource(args.getSource());
		mustInputConditionRule.setDescription((String) description);
		mustInputConditionRule.setPreCondition((String) condition);
		mustInputConditionRule.setId((String) id);
		// The true branch adds SetMustInputAction and the false branch SetNotMustInputAction. Both
		// use ret 255 and share the rule's dependency field set instance. Each call creates fresh
		// action ids.
		mustInputConditionRule.setRET(255);
		mustInputConditionRule.setEnabled(true);
		Set<String> fieldSet = mustInputConditionRule.getDepFldSet();
		List<Map<String, Object>> mustInputRuleActions = new ArrayList<>(10);
		Map<String, Object> mustInputAction = new LinkedHashMap<>(16);
		mustInputAction.put("ret", "255");
		mustInputAction.put("propertyname", this.getName());
		mustInputAction.put("dependencyFields", fieldSet);
		mustInputAction.put("actionId", Uuid16.create().toString());
		mustInputAction.put("class", "kd.bos.entity.rule.SetMustInputAction");
		mustInputAction.put("description",
				ResManager.loadKDString("字段必录条件控制必录", "BasedataProp_5", "bos-entity-metadata"));
		mustInputRuleActions.add(mustInputAction);
		mustInputConditionRule.setTrueActions(mustInputRuleActions);
		List<Map<String, Object>> notMustInputRuleActions = new ArrayList<>(10);
		Map<String, Object> notMustInputAction = new LinkedHashMap<>(16);
		notMustInputAction.put("ret", "255");
		notMustInputAction.put("propertyname", this.getName());
		notMustInputAction.put("dependencyFields", fieldSet);
		notMustInputAction.put("actionId", Uuid16.create().toString());
		notMustInputAction.put("class", "kd.bos.entity.rule.SetNotMustInputAction");
		notMustInputAction.put("description",
				ResManager.loadKDString("字段必录条件控制不必录", "BasedataProp_6", "bos-entity-metadata"));
		notMustInputRuleActions.add(notMustInputAction);
		mustInputConditionRule.setFalseActions(notMustInputRuleActions);
		rules.add(mustInputConditionRule);
		return rules;
	}

	/**
	 * Runs only for a non-null value when the context variable DefaultValue_VerifyBDRight is
	 * Boolean true. The default is reloaded through the base-data filters, the user's data rule
	 * and an id filter. If nothing passes, the result is null.
	 */
	private Object verifyBDRight(IDataModel model, Object value, DynamicObject dataEntity) {
		try (EntityTraceSpan span = EntityTracer.create("BasedataProp","verifyBDRight"))
		{
			Object needverify = model.getContextVariable("DefaultValue_VerifyBDRight");
			span.addLocaleTag("originValue",value);
			span.addLocaleTag("needverify",needverify);
			if (value != null && needverify instanceof Boolean && (boolean) needverify) {
				// 构造控制权限过滤id的filter
				DynamicObjectType dt = (DynamicObjectType) this.getComplexType(dataEntity);
				Object pkValue;
				if (value instanceof DynamicObject) {
					pkValue = ((DynamicObject) value).getPkValue();
				} else {
					pkValue = convertPKValueType(dt,value);
				}
				if (pkValue != null) {
					// The id filter restricts the reload to this one record, so the first loaded
					// value is the permitted record or nothing.
					QFilter idQFilter = new QFilter(dt.getPrimaryKey().getName(), "=", pkValue);
					span.addLocaleTag("idQFilter",idQFilter);
					List<QFilter> filters = new ArrayList<>(10);
					String appId = (String) model.getContextVariable("CUR_APP_ID");
					String permissionItemId = (String) model.getContextVariable("CUR_PERMISSION_ITEM_ID");

					List<QFilter> basicFilters = FilterUtil.buildBaseDataPropertyQFilters(model, this.getBaseEntityId(), this, appId, permissionItemId, idQFilter);

					filters.addAll(basicFilters);
					PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
					Map<String, Object> ruleForBdParam = new HashMap<>(16);
					// ItemClassProp passes its base entity id as itemClassType, and a CUSTOM_PARAM
					// map from the model context is merged into the data-rule parameters.
					if (this instanceof ItemClassProp) {
						ruleForBdParam.put("itemClassType", this.getBaseEntityId());
					}
					if (model.getContextVariable("CUSTOM_PARAM") != null) {
						ruleForBdParam.putAll((Map<? extends String, ? extends Object>) model.getContextVariable("CUSTOM_PARAM"));
					}
					span.addLocaleTag("ruleForBdParam",ruleForBdParam);

					List<Long> paramUseOrgId = BaseDataUtils.getParamUseOrgId(model, this);
					span.addLocaleTag("paramUseOrgId",paramUseOrgId);
					filters.add(permissionService.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), appId, model.getDataEntityType(), this.getName(), permissionItemId, paramUseOrgId, ruleForBdParam));
					if (!CollectionUtils.isEmpty(filters)) {
						filters.add(idQFilter);
						Map<Object, DynamicObject> datas = model.loadReferenceDataBatch(dt, filters);
						if (CollectionUtils.isEmpty(datas)) {
							value = null;
						}
						else {
							value = datas.values().iterator().next();
						}
						span.addLocaleTag("filters",filters);
						span.addLocaleTag("value",value);
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure during the check is logged and turns the default into null, so
			// applyDefaultValue then leaves the field unset.
			log.error("BasedataProp.verifyBDRight",e);
			value = null;
		}
		return value;
	}

}
