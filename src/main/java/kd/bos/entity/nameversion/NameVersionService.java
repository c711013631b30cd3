/*
 * Looks up which name a base data record carried on a given day and substitutes that name, drawing
 * on a merged configuration that the static block reads once from classpath XML resources before
 * the singleton is created. The getNameVersionData overloads clone a record and its directly
 * referenced base data, then set the versioned name on the copies. The date comes either from the
 * caller or from the version-control field of the bill header that owns the row. getNameByDate,
 * getContainNameByDate and getAllContainName search version entries, and convertBDFilter rewrites
 * name filters into id filters. Version data flows from initAllCache (a cached primary-key list,
 * or a full load from the database) through loadVersionDataWithFilterCachePks (per-key entity
 * cache, with misses refilled by loadFromDB, which also loads localized names).
 * refreshValueOnDateChanged walks a bill's properties and pushes versionable values to the view,
 * and a system property can switch the whole feature off.
 */
package kd.bos.entity.nameversion;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IUpdateView;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.time.DateUtils;

public class NameVersionService {

    /**
     * The first %s is the name column and the second is the locale table, so each entry yields one
     * row per locale.
     */
    private static final String SQL_SELECTNAME =
        " select FENTRYID, FLOCALEID, %s as FName from %s";
    /**
     * Same name column with no locale id, read from the entry table itself so that missing "zh_CN"
     * names can be filled in.
     */
    private static final String SQL_SELECTNAME_GL =
        " select FENTRYID, %s as FName from %s";
    /**
     * Returns the distinct header ids from the entry table whose entry rows have both a start and
     * an end date; %s is the entry table name.
     */
    private static final String SQL_SELECTENTYRID =
        " select distinct FID  from %s where FStartDate is not null and FEndDate is not null";
    /**
     * Filled by the static block; an entity counts as configured for name versions when getItems
     * returns a non-null item for its name.
     */
    protected static final NameVersionConfig nameVersionConfig;

    private static final Log logger = LogFactory.getLog(NameVersionService.class);

    /**
     * Assigned as the last step of the static block, after nameVersionConfig has all its items.
     */
    private static NameVersionService inst;

    /**
     * System property key read on every check; a blank value counts as enabled.
     */
    private static final String ENABLENAMEVERSION="basedata.enablenameversion";

    static {
        // The binder is given only the two config types, so the XML can only bind to
        // NameVersionConfig and NameVersionConfigItem.
        List<IDataEntityType> dts = getEntityTypes();
        DcxmlSerializer ser = new DcxmlSerializer(new ListDcxmlBinder(false, dts));
        List<String> ets = new ArrayList<>(20);
        // The empty suffix loads "/NameVersionConfig.xml" itself; each suffix after it names a
        // further resource, and all are tried in list order.
        ets.add("");
        ets.add("_FI");
        ets.add("_HR");
        ets.add("_BD");
        ets.add("_SCM");
        ets.add("_DRP");
        ets.add("_SVC");
        nameVersionConfig = new NameVersionConfig();
        for (String et : ets) {
            URL url = NameVersionService.class.getResource("/NameVersionConfig" + et + ".xml");
            // A missing resource is skipped, so any subset of these files may be present.
            if (url != null) {
                NameVersionConfig c = (NameVersionConfig)ser.deserialize(url, null);
                // Items from every resource found are merged into the single shared config.
                nameVersionConfig.addItems(c.items);
            }
        }
        inst = new NameVersionService();
    }

    /**
     * The two types the DCXML binder is allowed to create while deserializing config files.
     */
    private static List<IDataEntityType> getEntityTypes() {
        List<IDataEntityType> dts = new ArrayList<>();

        dts.add(OrmUtils.getDataEntityType(NameVersionConfig.class));
        dts.add(OrmUtils.getDataEntityType(NameVersionConfigItem.class));

        return dts;
    }

    public static NameVersionService getInstance() {
        return inst;
    }

    /**
     * Read on each call, so a change to the system property applies to later calls. Examples:
     * unset or "  " gives true, "TRUE" gives true, "yes" gives false.
     */
    private boolean isEnableNameVersion(){
        String property = System.getProperty(ENABLENAMEVERSION);
        if (StringUtils.isBlank(property)) {
            //如果没有配置,默认开启吧
            return true;
        }else {
            return property.equalsIgnoreCase("true");
        }
    }


    /**
     * Each guard returns baseData unchanged: switch off, not base data, entity not versioned, no
     * name property, no main-entity ancestor of row, no version-control field, field not loaded,
     * or an empty date. Only when every check passes is the name looked up by the header's date.
     */
    public DynamicObject getNameVersionData(DynamicObject baseData, DynamicObject row) {

        if (!isEnableNameVersion()) {
            return baseData;
        }

        if (!(baseData.getDataEntityType() instanceof BasedataEntityType)) {
            return baseData;
        }

        BasedataEntityType basedataEntityType = (BasedataEntityType)baseData.getDataEntityType();
        if (!enableNameVersionControl(basedataEntityType)) {
            return baseData;
        }

        String nameProp = basedataEntityType.getNameProperty();
        if (StringUtils.isEmpty(nameProp)) {
            return baseData;
        }

        // row may be an entry or sub-entry row, so the header is found by walking up the parents.
        DynamicObject parentRow=getMainData(row);

        if(parentRow==null || !(parentRow.getDataEntityType() instanceof MainEntityType)){
            return baseData;
        }

        // The header type's version-control setting is used as the name of its date field.
        String dateField = getDateField((MainEntityType)parentRow.getDataEntityType());
        if (dateField == null) {
            return baseData;
        }

        // The header object may have been loaded without that field, in which case getDate is not
        // attempted.
        if (!parentRow.containsProperty(dateField)) {
            return baseData;
        }

        Date date = parentRow.getDate(dateField);
        if (date == null) {
            return baseData;
        }

        return getNameVersionData(baseData, baseData.getDataEntityType().getName(), date, nameProp);

    }

    /**
     * No entity-level check is made here; getNameByDate makes it later and returns null for an
     * entity that is not versioned, which leaves baseData unchanged.
     */
    public DynamicObject getNameVersionData(DynamicObject baseData, Date date) {


        if (!isEnableNameVersion()) {
            return baseData;
        }

        if (!(baseData.getDataEntityType() instanceof BasedataEntityType)) {
            return baseData;
        }

        return getNameVersionData(baseData, (BasedataEntityType)baseData.getDataEntityType(), date);
    }

    /**
     * Returns early only for a MainEntityType whose version control is blank; any other billType
     * goes on to the refresh. Header properties are refreshed with row and parent row index -1.
     */
    public void refreshValueOnDateChanged(IDataEntityType billType,DynamicObject dataEntity,IDataModel model){
        if(billType instanceof MainEntityType){
            MainEntityType mainEntityType=(MainEntityType)billType;
            if(StringUtils.isBlank(mainEntityType.getVersionControl())){
                return;
            }

        }
        
        // All view updates for the bill happen between model.beginInit and model.endInit.
        model.beginInit();

        for (IDataEntityProperty property:billType.getProperties()){
            refreshValue(property,dataEntity,model,-1,-1);
        }
        
        model.endInit();

        
    }
    
    /**
     * Recursive dispatcher by property kind. Flex values are always refreshed, basedata only when
     * the value's type is versioned, and multi-basedata when its complex type name is versioned.
     * Entries recurse into each row, passing that row's index and the current rowIndex as the
     * parent index.
     */
    private void refreshValue(IDataEntityProperty property,DynamicObject dataEntity,IDataModel model,int rowIndex,int parentRowIndex){
        if(dataEntity==null){
            return;
        }
        
        if(property instanceof FlexProp){
            foreRefreshValue(property,dataEntity,model,rowIndex,parentRowIndex);
        }else if(property instanceof BasedataProp){
            Object o=dataEntity.get(property);
            if(o instanceof DynamicObject){
                DynamicObject baseData=(DynamicObject) o;
                if(enableNameVersionControl(baseData.getDataEntityType())){
                    foreRefreshValue(property,dataEntity,model,rowIndex,parentRowIndex);
                }
            }
        }else if(property instanceof MulBasedataProp){
            if(enableNameVersionControl(((MulBasedataProp) property).getComplexType().getName())){
                foreRefreshValue(property,dataEntity,model,rowIndex,parentRowIndex);
            }
        }else if(property instanceof EntryProp){
            
            // A sub-entry is refreshed only when rowIndex, its parent row, is the parent entry's
            // current row; rows under other parent rows are skipped.
            if(property instanceof SubEntryProp){
                int currentRowIndex = model.getEntryCurrentRowIndex(property.getParent().getName());
                if( currentRowIndex!= rowIndex){
                    return;
                }
            }
            
            DynamicObjectCollection entrys=dataEntity.getDynamicObjectCollection(property);
            
            if(entrys!=null) {
                // Row numbers start at the entry's page start index and grow by one per row. For
                // example, with start index 20 the third row is reported as row 22.
                int row= model.getEntryPageInfo(property.getName()).getStartRowIndex();
    
                for(DynamicObject entry:entrys){
    
                    for (IDataEntityProperty entryProperty :((EntryProp) property).getItemType().getProperties()){
                        refreshValue(entryProperty,entry,model,row,rowIndex);
                    }
    
                    row++;
                }
            }
        }

    }
    
    /**
     * Sends one property value to the view. A null value sends nothing; without an IUpdateView
     * service only a warning is logged and the view is not updated.
     */
    private void foreRefreshValue(IDataEntityProperty property,DynamicObject dataEntity,IDataModel model,int rowIndex,int parentRowIndex){
        Object data=dataEntity.get(property);
        if(data==null){
            return;
        }
        
        IUpdateView view = model.getService(IUpdateView.class);
        
        if(view!=null){
            view.updateView(property, dataEntity, rowIndex,  parentRowIndex);
        }else {
            logger.warn("无法获取IUpdateView接口，刷新内容前端接收不到。");
        }
    }

    /**
     * Returns baseData unchanged when the switch is off, the type has no name property, or date is
     * null.
     */
    public DynamicObject getNameVersionData(DynamicObject baseData, BasedataEntityType basedataEntityType, Date date) {

        if (!isEnableNameVersion()) {
            return baseData;
        }

        String nameProp = basedataEntityType.getNameProperty();
        if (StringUtils.isEmpty(nameProp)) {
            return baseData;
        }

        if (date == null) {
            return baseData;
        }

        return getNameVersionData(baseData, basedataEntityType.getName(), date, nameProp);
    }

    /**
     * Never changes baseData itself. The top-level name and the name of each directly referenced
     * basedata value are set on clones, and one clone of baseData is created at most, on the first
     * change. When no version entry matches anywhere, the same instance is returned.
     */
    private DynamicObject getNameVersionData(DynamicObject baseData, String entityName, Date date, String nameProp) {
        // 更新选中数据的名字
        DynamicObject newData = null;
        if (baseData.containsProperty(nameProp)) {
            NameVersionEntry nameVersionEntry = getNameByDate(entityName, getPkValue(baseData), date);
            if (nameVersionEntry != null) {
                newData = quickClone(baseData);
                // The copy receives the localized value of the matching version entry's name.
                newData.set(nameProp, nameVersionEntry.getName().getLocaleValue());
            }
        }

        // 更新关联数据的名称
        DataEntityPropertyCollection properties = baseData.getDynamicObjectType().getProperties();
        // Only one level is followed: basedata referenced by the referenced objects keeps its
        // current name.
        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                DynamicObject subData = (DynamicObject)property.getValueFast(baseData);
                if (subData != null && subData.getDynamicObjectType() instanceof BasedataEntityType) {
                    BasedataEntityType subBaseDataType = (BasedataEntityType)subData.getDataEntityType();
                    String subNameProp = subBaseDataType.getNameProperty();
                    // A referenced type with a blank name property, or an object loaded without
                    // that property, is skipped.
                    if (StringUtils.isNotBlank(subNameProp) && subData.containsProperty(subNameProp)) {
                        NameVersionEntry nameVersionEntry =
                            getNameByDate(subData.getDataEntityType().getName(), getPkValue(subData), date);
                        if (nameVersionEntry != null) {
                            DynamicObject newSubData = quickClone(subData);
                            newSubData.set(subNameProp, nameVersionEntry.getName().getLocaleValue());
                            // baseData is cloned only here if the top-level name did not already
                            // force a copy, so the unchanged case still returns the original.
                            if (newData == null) {
                                newData = quickClone(baseData);
                            }
                            // The cloned reference is set on the clone, so baseData keeps pointing
                            // at the original referenced object.
                            property.setValue(newData, newSubData);
                        }
                    }
                }

            }
        }

        return (newData == null) ? baseData : newData;
    }

    /**
     * Returns null when the primary key is null and no "id" property exists.
     */
    private Object getPkValue(DynamicObject baseData) {
        Object pk = baseData.getPkValue();
        if (pk == null) {
            // 访问基础资料关联替换名称，可能基础资料ID字段不是默认的ID
            if (baseData.containsProperty("id")) {
                return baseData.get("id");
            }
        }
        return pk;
    }

    // 快速克隆
    private DynamicObject quickClone(DynamicObject oldData) {
        DynamicObject newData = new DynamicObject(oldData.getDynamicObjectType());

        newData.setDataStorage(oldData.getDataStorage().memberClone());

        DynamicCollectionProperty localeProperty = oldData.getDynamicObjectType().getLocaleProperty();
        if (localeProperty != null) {
            LocaleDynamicObjectCollection col = (LocaleDynamicObjectCollection)localeProperty.getValueFast(oldData);
            LocaleDynamicObjectCollection newLocaleCollection = null;
            // The item type comes from the existing collection, or else from a
            // DynamicLocaleProperty's item type; if neither is available, the locale property of
            // the copy is left as the storage clone set it.
            if (col.getDynamicObjectType() != null) {
                newLocaleCollection = new LocaleDynamicObjectCollection(col.getDynamicObjectType(), null);
            }
            else if (localeProperty instanceof DynamicLocaleProperty) {
                newLocaleCollection =
                    new LocaleDynamicObjectCollection(localeProperty.getDynamicCollectionItemPropertyType(), null);
            }

            if (newLocaleCollection != null) {
                for (DynamicObject dynamicObject : col) {
                    DynamicObject object = (DynamicObject)dynamicObject.getDynamicObjectType().createInstance();
                    object.setDataStorage(dynamicObject.getDataStorage().memberClone());
                    newLocaleCollection.add(object);
                }
                localeProperty.setValue(newData, newLocaleCollection);
            }
        }
        return newData;
    }

    /**
     * Ignores dates, so it matches every enabled version entry of every record whose name passes
     * the comparison. Returns null when the entity is not versioned.
     */
    public NameVersionEntry[] getAllContainName(String baseEntityName, CompareTypeEnum compareTypeEnum, String value) {
        if (!enableNameVersionControl(baseEntityName)) {
            return null;
        }

        return getNameVersionEntries(baseEntityName,
            nameVersionEntry -> isFilter(nameVersionEntry, compareTypeEnum, value));
    }

    /**
     * Rewrites filters in place and changes only those on the name property, compared
     * case-insensitively, and only when date is non-null. A filter with no matching version keeps
     * its original condition.
     */
    public void convertBDFilter(BasedataEntityType entityType, QFilter[] filters, Date date) {

        if (date != null) {
            String nameProperty = entityType.getNameProperty();
            if (StringUtils.isNotBlank(nameProperty)) {
                for (QFilter filter : filters) {
                    if (filter.getProperty().equalsIgnoreCase(nameProperty)) {
                        // For "=", property and value are replaced by "id" and the id of the first
                        // returned entry.
                        if (filter.getCP().equalsIgnoreCase("=")) {
                            NameVersionEntry[] nameVersionData =
                                getContainNameByDate(entityType.getName(), date, CompareTypeEnum.EQUAL,
                                    filter.getValue().toString());
                            if (nameVersionData != null && nameVersionData.length > 0) {
                                filter.__setProperty("id");
                                filter.__setValue(nameVersionData[0].getId());
                            }
                        }
                        else if (filter.getCP().equals("in")) {
                            // [1000001,1000002]

                            Object value = filter.getValue();
                            // The value may be an array, a List, or a single object treated as a
                            // one-element list.
                            Object[] inValue;
                            if (value instanceof Object[]) {
                                inValue = (Object[])value;
                            }
                            else if (value instanceof List) {
                                List<?> vList = (List<?>)value;
                                inValue = vList.toArray();
                            }
                            else {
                                inValue = new Object[] {value};
                            }

                            for (Object o : inValue) {
                                NameVersionEntry[] nameVersionData = getContainNameByDate(entityType.getName(), date,
                                    CompareTypeEnum.EQUAL, o.toString());
                                if (nameVersionData != null && nameVersionData.length > 0) {
                                    filter.or("id", "=", nameVersionData[0].getId());
                                }
                            }

                        }

                    }
                }
            }
        }

    }

    /**
     * Returns null when the entity is not versioned or date is null. Otherwise an entry must cover
     * the date by day, and a null end date means the version never ends.
     */
    public NameVersionEntry[] getContainNameByDate(String baseEntityName, Date date, CompareTypeEnum compareTypeEnum,
        String value) {

        if (!enableNameVersionControl(baseEntityName)) {
            return null;
        }

        if (date == null) {
            return null;
        }

        return getNameVersionEntries(baseEntityName, nameVersionEntry -> {

            // Day-level comparison, so a start at 18:00 and a query at 09:00 on the same day
            // compare as equal and the entry matches.
            if (compareDate(nameVersionEntry.getStartDate(), date) <= 0
                && (nameVersionEntry.getEndDate() == null || compareDate(nameVersionEntry.getEndDate(), date) >= 0)) {
                return isFilter(nameVersionEntry, compareTypeEnum, value);
            }

            return false;

        });

    }

    /**
     * Returns null when no primary-key list or no version type is available. Otherwise it returns
     * an array, possibly empty, of enabled entries ("1") that filterFunc accepts, ordered by the
     * map's iteration order.
     */
    private NameVersionEntry[] getNameVersionEntries(String baseEntityName,
        Function<NameVersionEntry, Boolean> filterFunc) {
        Tuple<Boolean, Object[]> result = initAllCache(baseEntityName);

        if (result != null && result.item2 != null) {
            Object[] cachePks = result.item2;
            IDataEntityType type = getDataEntityType(baseEntityName);

            if (type == null) {
                return null;
            }

            /*
             * 按缓存主键集合读取版本数据，缓存中没有的部分从数据库补充读取。
             * */
            Map<Object, Object> mapCacheData = loadVersionDataWithFilterCachePks(type, cachePks);

            List<NameVersionEntry> list = new ArrayList<>();
            for (Map.Entry<Object, Object> keyValue : mapCacheData.entrySet()) {
                NameVersion nameVersion = (NameVersion)keyValue.getValue();

                for (NameVersionEntry nameVersionEntry : nameVersion.getEntryList()) {
                    if ("1".equals(nameVersionEntry.getEnable()) && filterFunc.apply(nameVersionEntry)) {
                        list.add(nameVersionEntry);
                    }
                }
            }

            return list.toArray(new NameVersionEntry[0]);

        }
        return null;
    }

    /**
     * 按主键从缓存读取名称版本数据，缓存中缺失的主键从数据库补充读取并放入缓存；
     * 补充后数据仍与主键集合不一致时，清除过滤缓存。
     */
    private Map<Object, Object> loadVersionDataWithFilterCachePks(IDataEntityType type, Object[] cachePks) {

        // Empty input returns an empty map without touching the cache manager.
        if (cachePks == null || cachePks.length == 0) {
            return new HashMap<>();
        }

        DataEntityCacheManager dataEntityCacheManager = new DataEntityCacheManager(type);

        Map<Object, Object> mapCacheData = dataEntityCacheManager.get(cachePks);

        // A size difference means some keys were not in the entity cache.
        if (cachePks.length != mapCacheData.size()) {
            //因为可能有些key已经不存在了。
            //那么是否需要重新读取一次，然后更新cache

            EntityTraceSpan span = EntityTracer.create("nameversionservice", "loadVersionDataWithFilterCachePks");
            try {

                if(span.isRealtime()) {
                    span.addLocaleTag("cachePks", cachePks);
                    span.addLocaleTag("cacheData_old", mapCacheData.keySet());
                    span.addLocaleTag("type", type);
                }

                // The entry table alias is used with "_L" appended to name the locale table.
                String entryTableName = getEntryProperty(type).getItemType().getAlias();

                //缓存中找不到的主键
                List<Object> notFoundIds = new ArrayList<>();
                // When nothing was cached, every key is taken as missing without checking them one
                // by one.
                if(mapCacheData.size()==0){//如果全部没有
                    Collections.addAll(notFoundIds,cachePks);

                }else {
                    for (Object pk : cachePks) {
                        if (mapCacheData.get(pk) == null) {
                            notFoundIds.add(pk);
                        }
                    }
                }

                // Keys with no database row are simply absent from data, so the map can still be
                // smaller than cachePks.
                Object[] data = loadFromDB(type, notFoundIds, entryTableName + "_L");
                for (Object it : data) {
                    mapCacheData.put(type.getPrimaryKey().getValueFast(it), it);
                }

                dataEntityCacheManager.put(data);


                // For example, 10 keys with 8 cached and 1 found in the database leave 9 records
                // for 10 keys, so this branch runs.
                if (mapCacheData.size() != cachePks.length) {
                    //主键集合与数据不一致，清除过滤缓存
                    dataEntityCacheManager.removeByFilterDt();

                    span.addLocaleTag("cachePks_changed",true);

                    if(logger.isInfoEnabled()){
                        logger.info(
                            String.format("NameVersionService.removeByFilterDt, name is %s, alias is %s",
                                type.getName(),
                                type.getAlias()));
                    }
                }
            } finally {
                // The span is closed in finally, so tracing ends even when loading throws.
                if (span != null) {
                    span.close();
                }
            }
        }

        return mapCacheData;
    }

    /**
     * A missing name or locale value becomes "", so the comparisons below never see null. For
     * example, under EQUAL an empty name matches the value "".
     */
    private String getLocalValue(LocaleString s) {
        if (s == null) {
            return "";
        }
        String localeValue = s.getLocaleValue();
        if (localeValue == null) {
            return "";
        }
        return localeValue;
    }

    /**
     * Every comparison is case-insensitive over the entry's localized name, and compare types not
     * handled here give false.
     */
    private boolean isFilter(NameVersionEntry entry, CompareTypeEnum compareTypeEnum, String nameValue) {

        switch (compareTypeEnum) {
            case LIKE:
                return filterByLike(entry, nameValue);
            case EQUAL:
                return getLocalValue(entry.getName()).equalsIgnoreCase(nameValue);
            case NOTEQUAL:
                return !getLocalValue(entry.getName()).equalsIgnoreCase(nameValue);
            case NOTLIKE:
                return !getLocalValue(entry.getName()).toLowerCase().contains(nameValue.toLowerCase());

            case LEFTLIKE: {
                // Only one trailing "%" is stripped, so "ab%" becomes a prefix test for "ab".
                if (nameValue.endsWith("%")) {
                    nameValue = nameValue.substring(0, nameValue.length() - 1);
                }
                return getLocalValue(entry.getName()).toLowerCase().startsWith(nameValue.toLowerCase());
            }

            case RIGHTLIKE: {
                // Only one leading "%" is stripped, so "%ab" becomes a suffix test for "ab".
                if (nameValue.startsWith("%")) {
                    nameValue = nameValue.substring(1);
                }
                return getLocalValue(entry.getName()).toLowerCase().endsWith(nameValue.toLowerCase());
            }

            // Accepts a bracketed, comma-separated list and matches when the name contains any
            // element as a substring. For example, "[ab,cd]" is split into "ab" and "cd", and the
            // name "xCDy" matches.
            case IN: {
                if (nameValue.startsWith("[")) {
                    nameValue = nameValue.substring(1);
                }
                if (nameValue.endsWith("]")) {
                    nameValue = nameValue.substring(0, nameValue.length() - 1);
                }
                String[] split = nameValue.split(",");
                for (String s : split) {

                    // 这里直接调用 filterByLike不是很合适 。 filterByLike会移除掉左右%
                    boolean ret = getLocalValue(entry.getName()).toLowerCase().contains(s.toLowerCase());
                    if (ret) {
                        return ret;
                    }
                }
                return false;
            }

            default:
                break;
        }

        return false;

    }

    /**
     * Strips at most one "%" from each end, then tests containment; "%ab%" becomes "ab", and any
     * "%" inside stays literal.
     */
    private boolean filterByLike(NameVersionEntry nameVersionEntry, String nameValue) {
        if (nameValue.startsWith("%")) {
            nameValue = nameValue.substring(1);
        }
        if (nameValue.endsWith("%")) {
            nameValue = nameValue.substring(0, nameValue.length() - 1);
        }

        return getLocalValue(nameVersionEntry.getName()).toLowerCase().contains(nameValue.toLowerCase());
    }

    /**
     * Returns the first enabled entry, in entry-list order, whose range covers date. Null comes
     * back when the entity is not versioned, date is null, the key is not among the cached ids,
     * the record has no entries, or no entry matches.
     */
    public NameVersionEntry getNameByDate(String baseEntityName, Object pk, Date date) {

        if (!enableNameVersionControl(baseEntityName)) {
            return null;
        }

        if (date == null) {
            return null;
        }

        // The key is matched with Set.contains against the cached ids, which getAllId reads as
        // Long values, so an Integer 5 would not match a stored 5L.
        NameVersion nameVersion = getNameVersionFromCache(baseEntityName, pk);

        if (nameVersion == null || nameVersion.getEntryList() == null || nameVersion.getEntryList().isEmpty()) {
            return null;
        }

        for (NameVersionEntry nameVersionEntry : nameVersion.getEntryList()) {
            if (!"1".equals(nameVersionEntry.getEnable())) {
                // 启用禁用状态，0：禁用，1：启用
                continue;
            }

            // 如果传入的日期大于等于版本明细的版本开始日期，则获取该数据
            if (compareDate(nameVersionEntry.getStartDate(), date) <= 0 && (nameVersionEntry.getEndDate() == null
                || compareDate(nameVersionEntry.getEndDate(), date) >= 0)) {
                return nameVersionEntry;
            }
        }

        return null;
    }

    /**
     * Compares by calendar day only; DateUtils truncates every field below the day before
     * comparing.
     */
    private int compareDate(Date date1, Date date2) {
        return DateUtils.truncatedCompareTo(date1, date2, Calendar.DAY_OF_MONTH);
    }

    /**
     * An entity counts as versioned when the switch is on and either the config has an item for it
     * or its metadata is a BasedataEntityType with name versions enabled. Any exception from the
     * metadata lookup gives false.
     */
    public boolean enableNameVersionControl(String entityName) {
        if (!isEnableNameVersion()) {
            return false;
        }

        boolean ret = nameVersionConfig != null && nameVersionConfig.getItems(entityName) != null;

        if (!ret) {
            try {
                MainEntityType dataEntityType = getBaseDataEntityTypeFast(entityName);
                if (dataEntityType instanceof BasedataEntityType) {
                    if (((BasedataEntityType)dataEntityType).isEnableNameVersion())
                        return true;
                }
            } catch (Exception ex) {
                return false;
            }
        }

        return ret;
    }

    /**
     * Same rule as the name-based overload, but it uses the type it is given, so there is no
     * metadata lookup and no exception handling.
     */
    private boolean enableNameVersionControl(IDataEntityType dataEntityType) {
        if (!isEnableNameVersion()) {
            return false;
        }
        boolean ret = nameVersionConfig != null && nameVersionConfig.getItems(dataEntityType.getName()) != null;

        if (!ret) {
            if (dataEntityType instanceof BasedataEntityType) {
                if (((BasedataEntityType)dataEntityType).isEnableNameVersion())
                    return true;
            }
        }

        return ret;
    }

    /**
     * Climbs parent links until it reaches a MainEntityType. It returns null when row is null or
     * the chain ends at a parent that is not a DynamicObject.
     */
    private DynamicObject getMainData(DynamicObject row) {

        while (true) {
            if (row == null) {
                break;
            }

            if (row.getDataEntityType() instanceof MainEntityType) {
                return row;
            }else {
                if (row.getParent()instanceof DynamicObject){
                    row = (DynamicObject)row.getParent();
                }else {
                    break;
                }

            }
        }
        return null;
    }

    /**
     * The header type's version-control value is taken as the date field name; a null value stops
     * the lookup in getNameVersionData.
     */
    private String getDateField(MainEntityType entityType) {
        return entityType.getVersionControl();
    }

    /**
     * Cached in ThreadCache under "nv.bdt." plus the entity name, so repeated checks on one thread
     * share one metadata lookup.
     */
    private MainEntityType getBaseDataEntityTypeFast(String entityName) {
        return ThreadCache.get("nv.bdt." + entityName, () -> EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * A configured item wins, and its class name is resolved to an ORM type. Otherwise a basedata
     * type with name versions enabled gets a synthesized "NameVersion" type that uses the
     * basedata's DB route and alias, with its EntryList item type aliased to the table of the
     * "name$version" entry. Any other case returns null.
     */
    protected IDataEntityType getDataEntityType(String entityName) {
        NameVersionConfigItem item = nameVersionConfig.getItems(entityName);
        // 如果有配置
        if (item != null) {
            return OrmUtils.getDataEntityType(TypesContainer.getOrRegister(item.getClassName()));
        }

        // 如果基础资料属性配置
        MainEntityType dataEntityType = getBaseDataEntityTypeFast(entityName);
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType)dataEntityType;
            if (basedataEntityType.isEnableNameVersion()) {
                return NameVersionEntityType.getDataEntityType(dataEntityType, "NameVersion", NameVersion.class,
                    entityBuilder -> {
                        entityBuilder.setDBRouteKey(basedataEntityType.getDBRouteKey())
                            .setAlias(basedataEntityType.getAlias());

                        EntryProp name$version = (EntryProp)basedataEntityType.getProperties().get("name$version");
                        if (name$version == null) {
                            // Returning false tells the builder that this basedata has no
                            // "name$version" entry to map.
                            return false;
                        }

                        ICollectionProperty entryList = getEntryProperty(entityBuilder.getType());

                        DataEntityType entryType =
                            new NameVersionEntityType(NameVersionEntry.class).setAlias(name$version.getItemType()
                                .getAlias()).getType();

                        entityBuilder.setItemType(entryList, entryType);
                        return true;
                    });
            }
        }

        return null;
    }

    /**
     * Every version type is expected to hold its entries under "EntryList"; both the table aliases
     * and the name column are read through it.
     */
    protected ICollectionProperty getEntryProperty(IDataEntityType type) {
        return (ICollectionProperty)type.getProperties().get("EntryList");
    }


    /**
     * 读取缓存的主键集合；缓存中没有时从数据库加载全部版本数据并写入缓存。
     * 返回值 item1 表示主键集合是否来自缓存，item2 为主键集合。
     */
    private Tuple<Boolean, Object[]> initAllCache(String entityName) {
        // Returns null when the entity has no version type, so callers treat it as having no
        // version data.
        IDataEntityType type = getDataEntityType(entityName);
        if (type != null) {

            Boolean isLoadFormCache = true;

            DataEntityCacheManager dataEntityCacheManager = new DataEntityCacheManager(type);

            // The same filter is used to read and to store the primary-key list, so later calls
            // find the list written here.
            QFilter[] filters = new QFilter[] { new QFilter("nh$id", "is not null", "") };
            Object[] cachePks = dataEntityCacheManager.getCachePks(filters);

            // A null list means none is cached yet; all ids are then loaded from the database,
            // their records are cached, and item1 becomes false.
            if (cachePks == null) {

                isLoadFormCache = false;

                String entryTableName = getEntryProperty(type).getItemType().getAlias();

                List<Object> idList = getAllId(DBRoute.of(type.getDBRouteKey()), entryTableName);

                Object[] data = loadFromDB(type, idList, entryTableName + "_L");

                dataEntityCacheManager.put(data);

                cachePks = idList.toArray();
                dataEntityCacheManager.putCachePks(filters, cachePks);
            }

            return new Tuple<>(isLoadFormCache, cachePks);
        }
        return null;
    }


    /**
     * Any exception is logged and turned into null, so a cache or database failure shows up as "no
     * version" rather than an error for the caller.
     */
    private NameVersion getNameVersionFromCache(String entityName, Object pk) {
        try {
            Set<Object> pks = initAllCacheAndCachePks(entityName);

            if (pks == null) {
                return null;
            }

            // A key absent from the cached id set returns null before any entity-cache or database
            // read.
            if (!pks.contains(pk)) {
                return null;
            }

            IDataEntityType type = getDataEntityType(entityName);
            Map<Object, Object> cacheMapData = loadVersionDataWithFilterCachePks(type, new Object[] {pk});
            Object o = cacheMapData.get(pk);

            if (o == null) {
                return null;
            }

            return (NameVersion)o;

        } catch (Exception ex) {
            logger.error("名称版本化初始化缓存错误。", ex);
            return null;
        }
    }

    /**
     * Keeps a HashSet of ids per entity in the account's local memory cache. When the list came
     * from the shared cache, an existing local set is reused; when it was just loaded from the
     * database, the local set is replaced.
     */
    private Set<Object> initAllCacheAndCachePks(String entityName) {

        Set<Object> pkSets = null;

        Tuple<Boolean, Object[]> result = initAllCache(entityName);
        if (result != null && result.item2 != null) {
            Boolean isLoadFormCache = result.item1;

            if (isLoadFormCache) {
                Object idCache = getLocalCache().get(entityName);
                if (idCache == null) {
                    pkSets = new HashSet<>(Arrays.asList(result.item2));
                    getLocalCache().put(entityName, pkSets);
                } else {
                    pkSets = (Set<Object>)idCache;
                }
            } else {
                pkSets = new HashSet<>(Arrays.asList(result.item2));
                getLocalCache().put(entityName, pkSets);
            }
        }

        return pkSets;
    }

    /**
     * Reads the header records for the given keys through the data manager, then collects every
     * entry id. Names found in the locale and entry tables replace each entry's name, and entries
     * with no name found keep the one the data manager loaded.
     */
    private Object[] loadFromDB(IDataEntityType type, List<Object> notFindFromCachePkArray, String entryLTableName) {
        IDataManager dataManager = getDataManager(type);

        Object[] nameVersions = dataManager.read(notFindFromCachePkArray);

        List<Object> entryIds = new ArrayList<>();

        for (Object o : nameVersions) {
            NameVersion nameVersion = (NameVersion)o;
            for (NameVersionEntry nameVersionEntry : nameVersion.getEntryList()) {
                entryIds.add(nameVersionEntry.getEntryId());
            }
        }

        // 名称属性
        ICollectionProperty entryProp = getEntryProperty(type);
        // The "Name" property alias of the entry type gives the column name used in both SQL
        // templates.
        String nameField = entryProp.getItemType().getProperties().get("Name").getAlias();

        // 从版本明细表获取名称
        Map<Object, LocaleString> nameMap = getNameFromEntryLocaleTable(DBRoute.of(type.getDBRouteKey()),
            entryIds.toArray(), nameField, entryLTableName, entryProp.getItemType().getAlias());
        for (Object o : nameVersions) {
            NameVersion nameVersion = (NameVersion)o;
            for (NameVersionEntry nameVersionEntry : nameVersion.getEntryList()) {
                LocaleString name = nameMap.get(nameVersionEntry.getEntryId());
                if (name != null) {
                    nameVersionEntry.setName(name);
                }
            }
        }
        return nameVersions;
    }

    /**
     * 返回明细行开始日期和截至日期都不为空的数据ID
     */
    protected List<Object> getAllId(DBRoute dbRoute, String entryTable) {
        List<Object> list = new ArrayList<>();
        return DB.query(dbRoute, String.format(SQL_SELECTENTYRID, entryTable), rs -> {
            while (rs.next()) {
                // Ids are read as long values, so the id set built from this list holds Long
                // objects.
                Object entryId = rs.getLong("FID");
                list.add(entryId);
            }
            return list;
        });
    }

    /**
     * Returns an empty map without querying when there are no entry ids. Names come first from the
     * locale table, one item per locale id. The detail table then fills "zh_CN" only where the
     * locale table gave none.
     */
    protected Map<Object, LocaleString> getNameFromEntryLocaleTable(DBRoute route, Object[] entryIds,
        String nameField, String entryLTableName, String entryTable) {
        if (entryIds.length > 0) {
            String sql = String.format(SQL_SELECTNAME, nameField, entryLTableName);
            SqlBuilder builder = new SqlBuilder().append(sql);
            builder.appendIn("WHERE FENTRYID ", entryIds);

            Map<Object, LocaleString> nameMap = new HashMap<>();
            DB.query(route, builder, rs -> {
                while (rs.next()) {
                    // Rows for the same entry add one locale item each to a single LocaleString.
                    Object entryId = rs.getLong("FENTRYID");
                    LocaleString name = nameMap.get(entryId);
                    if (name == null) {
                        name = new LocaleString();
                        nameMap.put(entryId, name);
                    }
                    name.setItem(rs.getString("FLOCALEID"), rs.getString("FNAME"));
                }
                return nameMap;
            });

            // 从明细表补充缺少的 zh_CN 名称
            String sqlGL = String.format(SQL_SELECTNAME_GL, nameField, entryTable);
            builder = new SqlBuilder().append(sqlGL);
            builder.appendIn("WHERE FENTRYID ", entryIds);

            // Entries with no locale-table row still get a LocaleString here. For example, entry 7
            // with only en_US in the locale table gains a "zh_CN" value from the entry table.
            DB.query(route, builder, rs -> {
                while (rs.next()) {
                    Object entryId = rs.getLong("FENTRYID");
                    LocaleString name = nameMap.get(entryId);
                    if (name == null) {
                        name = new LocaleString();
                        nameMap.put(entryId, name);
                    }
                    if (name.getItem("zh_CN") == null) {
                        name.setItem("zh_CN", rs.getString("FNAME"));
                    }
                }
                return nameMap;
            });

            return nameMap;
        }
        return new HashMap<>();
    }

    /**
     * Protected so the data manager used for reads can be replaced by overriding.
     */
    protected IDataManager getDataManager(IDataEntityType type) {
        return DataManagerUtils.getDataManager(type);
    }

    /**
     * 名称版本化主键集合的本地缓存
     */
    private static LocalMemoryCache getLocalCache() {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(1800);
        info.setMaxItemSize(10);
        // The cache region is created per account id, so id sets are not shared between accounts.
        return CacheFactory.getCommonCacheFactory()
            .$getOrCreateLocalMemoryCache(RequestContext.getOrCreate().getAccountId(), "NameVersionService", info);
    }

}
