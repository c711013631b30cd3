/*
 * Represents a root entity's metadata and the dictionaries derived from it. It lazily builds flat
 * maps of every nested entity type, every field and every primary key. When initialization ends,
 * it resolves reference properties (base data, bill references, flex and item-class fields)
 * against the referenced types and adds a generated "_id" property for each. It records the
 * versions of the referenced types so checkRefEntityVer can later compare them with stored
 * metadata. Sub-entity types built from property subsets are cached either on the instance or in a
 * static per-tenant LRU map, depending on a system property. Transient caches are recreated after
 * deserialization and reset on clone.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntityTreeNode;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.collections4.map.LRUMap;

@KSObject
@SdkPublic
public class MainEntityType extends EntityType {
   /**
    * Holds the same value that the DefaultValueAttribute on getUserOption declares.
    */
   private String userOption = "bos_useroptiontpl";
   private String appId;
   private String mainOrg;
   /**
    * Transient, so it is lost on serialization; this class only stores and returns it.
    */
   private transient long checkVersionTimeMillis;
   private PermissionControlType permissionControlType;
   private String inheritPath;
   private String bizAppNumber;
   /**
    * Per-instance sub-type cache keyed by the toString of the requested property list; it is used
    * only while subEntityLRUCount is 0.
    */
   private transient Map<String, MainEntityType> subEntityTypecache = new ConcurrentHashMap<>();
   /**
    * Maps a referenced entity name to the version captured in endInit; checkRefEntityVer compares
    * these entries with the stored versions.
    */
   private transient Map<String, String> refEntityTypeVer = new ConcurrentHashMap<>();
   private static String SUBENTITYTYPECACHELRUSUBKEY = "mainentitytype.subentitytypecache.LRU.subsize";
   private static String SUBENTITYTYPECACHELRUENTITYKEY = "mainentitytype.subentitytypecache.LRU.entitysize";
   /**
    * Capacity of each per-entity LRU map; 0 selects the per-instance cache instead. It is reread
    * whenever the configuration key changes.
    */
   private static int subEntityLRUCount = 0;
   /**
    * Capacity of the outer LRU map, counted in tenant-qualified entity keys. It is read only once,
    * in the static initializer.
    */
   private static int subEntityLRUEntityCount = 2000;
   /**
    * Outer keys come from getCacheMapKey, for example "tenant.entityName"; each value is that
    * entity's own LRU map of sub types.
    */
   private static transient Map<String, Map<String, MainEntityType>> subEntityTypeLRUCache;
   public static final MainEntityType Empty;
   private static final long serialVersionUID = -2023817046480057938L;
   /**
    * Consumed by endInit, which then sets it to null, so the getter returns null after references
    * have been resolved.
    */
   protected List<RefPropType> refPropTypes = new ArrayList<>();
   /**
    * Volatile because createEntityDictionary publishes it with double-checked locking; null means
    * not built yet.
    */
   transient volatile Map<String, EntityType> dctEntitys;
   transient volatile Map<String, IDataEntityProperty> dctFields;
   /**
    * An empty list means the keys have not been collected yet, so an entity tree with no primary
    * keys is rescanned on every call.
    */
   transient List<ISimpleProperty> pkList = new ArrayList<>();
   private String version;
   private String bosver;
   private String versionControl;

   @SimplePropertyAttribute
   @KSMethod
   public String getVersionControl() {
      return this.versionControl;
   }

   public void setVersionControl(String versionControl) {
      this.versionControl = versionControl;
   }

   public List<ISimpleProperty> getPkList() {
      // Builds the dictionaries first, because that step is what fills pkList.
      this.createEntityDictionary();
      return this.pkList;
   }

   @Override
   @SimplePropertyAttribute
   @KSMethod
   public String getVersion() {
      return this.version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   @SimplePropertyAttribute
   @KSMethod
   public String getBOSVer() {
      return this.bosver;
   }

   public void setBOSVer(String bosver) {
      this.bosver = bosver;
   }

   @CollectionPropertyAttribute(
      collectionItemPropertyType = RefPropType.class
   )
   public List<RefPropType> getRefPropTypes() {
      return this.refPropTypes;
   }

   @Override
   public synchronized void endInit() {
      super.endInit();
      if (this.refPropTypes != null && !this.refPropTypes.isEmpty()) {
         // Only the exact value "false" selects lookup per reference descriptor; an absent
         // property or any other value uses the batch lookup by this type.
         String baseRefBatchEnable = System.getProperty("base.refentity.batch.enable");
         Map<String, DynamicObjectType> types;
         if ("false".equals(baseRefBatchEnable)) {
            types = RefEntityTypeCache.getRefTypes(this.refPropTypes);
         } else {
            types = RefEntityTypeCache.getRefTypes(this);
         }

         // Attaches the resolved types to the reference properties and adds their "_id" properties
         // before any versions are recorded.
         this.fillRefType(this, types);

         for(Map.Entry<String, DynamicObjectType> it : types.entrySet()) {
            // Records only other entities that have a non-blank version; a self-reference or an
            // unresolved (null) type is skipped.
            if (it.getValue() != null
               && !StringUtils.equalsIgnoreCase(it.getValue().getName(), this.getName())
               && !StringUtils.isBlank(it.getValue().getVersion())) {
               this.refEntityTypeVer.put(it.getValue().getName(), it.getValue().getVersion());
            }
         }

         // Setting the list to null marks the references as consumed, so a repeated endInit skips
         // this whole block.
         this.refPropTypes = null;
      }

      // Drops this tenant's cached sub types of this entity so they are rebuilt from the newly
      // initialized type.
      subEntityTypeLRUCache.remove(getCacheMapKey(this.getName()));
   }

   /**
    * Returns true only when this type is initialized and every recorded referenced version
    * equals the stored one. With nothing recorded it returns true without querying.
    */
   public boolean checkRefEntityVer() {
      if (!this.isInitialized()) {
         return false;
      } else {
         MetadataService service = ServiceFactory.getService(MetadataService.class);
         if (!this.refEntityTypeVer.isEmpty()) {
            // Fetches all versions in one batch call. A name missing from the result compares
            // against "", which never equals a recorded non-blank version, so the check fails.
            Map<String, String> dbVersion = service.batchLoadRuntimeMetadataVersion(this.refEntityTypeVer.keySet());

            for(Map.Entry<String, String> it : this.refEntityTypeVer.entrySet()) {
               if (!StringUtils.equals(it.getValue(), dbVersion.getOrDefault(it.getKey(), ""))) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   protected Object readResolve() {
      // Transient fields deserialize as null. Recreating them keeps the later isEmpty, get and put
      // calls working, while the dictionaries rebuild lazily.
      this.pkList = new ArrayList<>();
      this.subEntityTypecache = new ConcurrentHashMap<>();
      this.refEntityTypeVer = new ConcurrentHashMap<>();
      return this;
   }

   @KSMethod
   public Map<String, EntityType> getAllEntities() {
      this.createEntityDictionary();
      // Returns a copy in dictionary order: the main entity first, then children depth-first.
      Map<String, EntityType> allEntities = new LinkedHashMap<>();
      allEntities.putAll(this.dctEntitys);
      return allEntities;
   }

   private void createEntityDictionary() {
      // Double-checked locking: the map is filled in a temporary variable and published through
      // the volatile field, so readers never see it half-built.
      if (this.dctEntitys == null) {
         synchronized(this) {
            if (this.dctEntitys == null) {
               Map<String, EntityType> dctEntitysTemp = new LinkedHashMap<>(16);
               // The main entity goes in under its own name; a child with the same name would
               // replace it.
               dctEntitysTemp.put(this.getName(), this);
               List<EntityType> childEntities = this.getChildEntities(this);

               for(EntityType entityType : childEntities) {
                  dctEntitysTemp.put(entityType.getName(), entityType);
               }

               this.dctEntitys = dctEntitysTemp;
            }
         }
      }

      // Collects the primary key of each entity that has one, in dictionary order.
      if (this.pkList.isEmpty()) {
         synchronized(this) {
            if (this.pkList.isEmpty()) {
               List<ISimpleProperty> pkListTemp = new ArrayList<>();

               for(Map.Entry<String, EntityType> entry : this.dctEntitys.entrySet()) {
                  if (entry.getValue().getPrimaryKey() != null) {
                     pkListTemp.add(entry.getValue().getPrimaryKey());
                  }
               }

               this.pkList = pkListTemp;
            }
         }
      }
   }

   @Override
   protected EntityType createSubEntityType(List<String> props) {
      // The key depends on element order, for example props [a, b] give "[a, b]" and [b, a] give a
      // separate entry.
      String str = props.toString();
      MainEntityType type = null;
      // Without a configured LRU size, sub types are cached per instance; otherwise per tenant in a shared LRU cache
      if (subEntityLRUCount == 0) {
         type = this.subEntityTypecache.get(str);
         if (type == null) {
            type = (MainEntityType)super.createSubEntityType(props);
            // The sub type inherits this type's unmodifiable flag.
            type.setUnmodifiable(this.isUnmodifiable());
            this.subEntityTypecache.put(str, type);
         }
      } else {
         // The key is tenant-qualified, so each tenant builds and caches its own sub types.
         String mapKey = getCacheMapKey(this.getName());
         Map<String, MainEntityType> subEntityTypeMap = subEntityTypeLRUCache.get(mapKey);
         if (subEntityTypeMap == null) {
            // The new per-entity map holds up to subEntityLRUCount sub types and evicts the least
            // recently used one when it is full.
            subEntityTypeMap = Collections.synchronizedMap(new LRUMap<>(subEntityLRUCount));
            subEntityTypeLRUCache.put(mapKey, subEntityTypeMap);
         }

         type = subEntityTypeMap.get(str);
         if (type == null) {
            type = (MainEntityType)super.createSubEntityType(props);
            type.setUnmodifiable(this.isUnmodifiable());
            subEntityTypeMap.put(str, type);
         }
      }

      return type;
   }

   /**
    * Walks the tree depth-first. For example, a main entity with entry E that contains sub-entry S
    * yields [E, S].
    */
   private List<EntityType> getChildEntities(EntityType entityType) {
      List<EntityType> childEntities = new ArrayList<>();
      Iterator<IDataEntityProperty> it = entityType.getProperties().iterator();

      while(it.hasNext()) {
         IDataEntityProperty property = it.next();
         if (property instanceof ICollectionProperty) {
            ICollectionProperty collProp = (ICollectionProperty)property;
            if (collProp.getItemType() instanceof EntityType) {
               EntityType childEntity = (EntityType)collProp.getItemType();
               childEntities.add(childEntity);
               childEntities.addAll(this.getChildEntities(childEntity));
            }
         }
      }

      return childEntities;
   }

   /**
    * Uses all fields, including entry fields, only when isIncludeEntry is set. Under a base-data
    * parent node, fields whose parent is an entry are skipped, and only IFieldHandle fields
    * produce nodes.
    */
   public List<Map<String, Object>> createEntityTreeNodes(EntityTreeNode parentEntityTreeNode, boolean isIncludeEntry, boolean isAllNode) {
      Map<String, IDataEntityProperty> fields;
      if (isIncludeEntry) {
         fields = this.getAllFields();
      } else {
         fields = this.getFields();
      }

      List<Map<String, Object>> cols = new ArrayList<>();

      for(IDataEntityProperty fieldProp : fields.values()) {
         if (!parentEntityTreeNode.isBaseData() || !(fieldProp.getParent() instanceof EntryType)) {
            if (fieldProp instanceof IFieldHandle) {
               cols.addAll(((IFieldHandle)fieldProp).createEntityTreeNodes(parentEntityTreeNode, isAllNode));
            }
         }
      }

      return cols;
   }

   @KSMethod
   public Map<String, IDataEntityProperty> getAllFields() {
      this.createFieldDictionary();
      // Returns a copy, so callers may change the result without affecting the cached dictionary.
      Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();
      allFields.putAll(this.dctFields);
      return allFields;
   }

   private void createFieldDictionary() {
      if (this.dctFields == null) {
         synchronized(this) {
            if (this.dctFields == null) {
               Map<String, IDataEntityProperty> dctFieldsTemp = new LinkedHashMap<>();
               // The entity dictionary must exist first. A field name repeated in a later entity
               // overwrites the earlier one.
               this.createEntityDictionary();

               for(EntityType entityType : this.dctEntitys.values()) {
                  dctFieldsTemp.putAll(entityType.getFields());
               }

               this.dctFields = dctFieldsTemp;
            }
         }
      }

   }

   protected void fillRefType(DynamicObjectType type, Map<String, DynamicObjectType> types) {
      // Reference types and "_id" properties are filled first; only after that are the parent
      // links and flex-to-base-data relations set.
      this.doFillRefType(type, types);
      this.fillRefParentProperty(type);
   }

   private void doFillRefType(DynamicObjectType type, Map<String, DynamicObjectType> types) {
      List<DynamicProperty> refIds = new ArrayList<>();

      // Iterates a copy of the property collection. The new "_id" properties are gathered in
      // refIds and added to the type only after the loop.
      for(IDataEntityProperty prop : (DataEntityPropertyCollection)type.getProperties().clone()) {
         if (prop instanceof ItemClassProp) {
            this.fillRefToItemClassProp(types, refIds, (ItemClassProp)prop);
         } else if (prop instanceof ItemClassTypeProp) {
            this.fillRefToItemClassTypeProp(types, (ItemClassTypeProp)prop);
         } else if (prop instanceof FlexProp) {
            FlexProp flexProp = (FlexProp)prop;
            // A flex field takes its type from its own flex data type rather than from the types
            // map, and it always receives an id property.
            DynamicObjectType dt = flexProp.getFlexDataType();
            flexProp.setComplexType(dt);
            DynamicSimpleProperty pRefId = new LongProp(true);
            // A blank alias makes the id property ignored by the database; otherwise it takes the
            // field's alias and table group. For example, field "aux" gets id property "aux_id".
            if (StringUtils.isBlank(prop.getAlias())) {
               pRefId.setDbIgnore(true);
            } else {
               pRefId.setAlias(prop.getAlias());
               pRefId.setTableGroup(flexProp.getTableGroup());
            }

            pRefId.setPrimaryKey(false);
            pRefId.setName(prop.getName() + "_id");
            refIds.add(pRefId);
            flexProp.setRefIdPropName(prop.getName() + "_id");
            flexProp.setRefIdProp(pRefId);
         } else if (prop instanceof BasedataProp) {
            this.fillRefToBaseDataProp(types, refIds, (BasedataProp)prop);
         } else if (prop instanceof RefBillProp) {
            this.fillRefToRefBillProp(types, refIds, (RefBillProp)prop);
         } else if (prop instanceof EntryProp) {
            // Recurses into entry and multi-base-data item types, so their "_id" properties are
            // added to those nested types.
            this.doFillRefType((EntityType)((EntryProp)prop).getItemType(), types);
         } else if (prop instanceof MulBasedataProp) {
            this.doFillRefType((DynamicObjectType)((MulBasedataProp)prop).getItemType(), types);
         }
      }

      for(DynamicProperty prop : refIds) {
         type.addProperty(prop);
      }

   }

   private void fillRefParentProperty(DynamicObjectType type) {
      Map<String, BasedataProp> baseProps = new HashMap<>(16);
      List<FlexProp> flexProps = new ArrayList<>(16);

      for(IDataEntityProperty prop : type.getProperties()) {
         if (prop instanceof ItemClassProp) {
            ItemClassProp itemProp = (ItemClassProp)prop;
            // An entry-level item-class field whose type property belongs to the main entity marks
            // its entry as referring to a parent property.
            if (itemProp.getParent() instanceof EntryType && this.findProperty(itemProp.getTypePropName()).getParent() instanceof MainEntityType) {
               ((EntryType)itemProp.getParent()).setRefParentProperty(true);
            }
         } else if (prop instanceof EntryProp) {
            this.fillRefParentProperty((EntityType)((EntryProp)prop).getItemType());
         } else if (prop instanceof MulBasedataProp) {
            this.fillRefParentProperty((DynamicObjectType)((MulBasedataProp)prop).getItemType());
         } else if (prop instanceof FlexProp) {
            flexProps.add((FlexProp)prop);
         } else if (prop instanceof BasedataProp) {
            baseProps.put(prop.getName(), (BasedataProp)prop);
         }
      }

      // After the scan, each flex field is registered with the base-data field named by its base
      // property key in the same type; a key with no match is ignored.
      for(FlexProp prop : flexProps) {
         String baseKey = prop.getBasePropertyKey();
         BasedataProp bdprop = baseProps.get(baseKey);
         if (bdprop != null) {
            bdprop.addRelationControlledProp(prop);
         }
      }

   }

   private void fillRefToItemClassTypeProp(Map<String, DynamicObjectType> types, ItemClassTypeProp prop) {
      List<String> baseEntityIds = prop.getBaseEntityIds();

      // Each iteration replaces the item type, so the last id in the list decides the final value.
      for(String baseEntityId : baseEntityIds) {
         prop.setItemType(types.get(baseEntityId));
      }

   }

   private void fillRefToItemClassProp(Map<String, DynamicObjectType> types, List<DynamicProperty> refIds, ItemClassProp prop) {
      // An item-class field gets a long id property whether or not the types map has an entry for
      // it.
      DynamicSimpleProperty pRefId = new LongProp(true);
      if (StringUtils.isBlank(prop.getAlias())) {
         pRefId.setDbIgnore(true);
      } else {
         pRefId.setAlias(prop.getAlias());
         pRefId.setTableGroup(prop.getTableGroup());
      }

      pRefId.setPrimaryKey(false);
      pRefId.setName(prop.getName() + "_id");
      refIds.add(pRefId);
      prop.setRefIdPropName(prop.getName() + "_id");
      prop.setRefIdProp(pRefId);
   }

   private void fillRefToBaseDataProp(Map<String, DynamicObjectType> types, List<DynamicProperty> refIds, BasedataProp prop) {
      // When the referenced type was not resolved, the field is left without a complex type and no
      // "_id" property is added.
      DynamicObjectType dt = types.get(prop.getBaseEntityId());
      if (dt != null) {
         prop.setComplexType(dt);
         DynamicSimpleProperty pRefId = prop.createRefIDProp();
         pRefId.setPrimaryKey(false);
         if (StringUtils.isBlank(prop.getAlias())) {
            pRefId.setDbIgnore(true);
         } else {
            pRefId.setAlias(prop.getAlias());
            pRefId.setTableGroup(prop.getTableGroup());
         }

         pRefId.setName(prop.getName() + "_id");
         refIds.add(pRefId);
         prop.setRefIdPropName(prop.getName() + "_id");
         prop.setRefIdProp(pRefId);
      }

   }

   private void fillRefToRefBillProp(Map<String, DynamicObjectType> types, List<DynamicProperty> refIds, RefBillProp prop) {
      // Same resolution as for base data, but keyed by the referenced bill's entity id.
      DynamicObjectType dt = types.get(prop.getBillEntityId());
      if (dt != null) {
         prop.setComplexType(dt);
         DynamicSimpleProperty pRefId = prop.createRefIDProp();
         pRefId.setPrimaryKey(false);
         if (StringUtils.isBlank(prop.getAlias())) {
            pRefId.setDbIgnore(true);
         } else {
            pRefId.setAlias(prop.getAlias());
            pRefId.setTableGroup(prop.getTableGroup());
         }

         pRefId.setName(prop.getName() + "_id");
         refIds.add(pRefId);
         prop.setRefIdPropName(prop.getName() + "_id");
         prop.setRefIdProp(pRefId);
      }

   }

   @SimplePropertyAttribute
   @DefaultValueAttribute("bos_useroptiontpl")
   public String getUserOption() {
      return this.userOption;
   }

   public void setUserOption(String userOption) {
      this.userOption = userOption;
   }

   @SimplePropertyAttribute
   @KSMethod
   public String getMainOrg() {
      return this.mainOrg;
   }

   public void setMainOrg(String mainOrg) {
      this.mainOrg = mainOrg;
   }

   @SimplePropertyAttribute
   public String getAppId() {
      return this.appId;
   }

   public void setAppId(String appId) {
      this.appId = appId;
   }

   @SimplePropertyAttribute
   public String getBizAppNumber() {
      return this.bizAppNumber;
   }

   public void setBizAppNumber(String bizAppNumber) {
      this.bizAppNumber = bizAppNumber;
   }

   @SimplePropertyAttribute
   @KSMethod
   public String getInheritPath() {
      return this.inheritPath;
   }

   public void setInheritPath(String inheritPath) {
      this.inheritPath = inheritPath;
   }

   public boolean isInheritFrom(String entityNumber) {
      // Compares each comma-separated entry exactly and case-sensitively without trimming. For
      // example, "a,b" matches "b", but "a, b" does not.
      String[] inheritNumbers = this.inheritPath.split(",");

      for(String number : inheritNumbers) {
         if (number.equals(entityNumber)) {
            return true;
         }
      }

      return false;
   }

   public synchronized PermissionControlType getPermissionControlType() {
      // Loaded once from the metadata cache. A fresh default object is used when none is found, so
      // the getter returns null only if the setter stored null.
      if (this.permissionControlType == null) {
         this.permissionControlType = EntityMetadataCache.getPermissionControlType(this.getName());
         if (this.permissionControlType == null) {
            this.permissionControlType = new PermissionControlType();
         }
      }

      return this.permissionControlType;
   }

   public synchronized void setPermissionControlType(PermissionControlType permissionControlType) {
      this.permissionControlType = permissionControlType;
   }

   public long getCheckVersionTimeMillis() {
      return this.checkVersionTimeMillis;
   }

   public void setCheckVersionTimeMillis(long checkVersionTimeMillis) {
      this.checkVersionTimeMillis = checkVersionTimeMillis;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      // Resets the derived dictionaries so the clone rebuilds them from its own properties on
      // first use.
      MainEntityType cloneDT = (MainEntityType)super.clone();
      cloneDT.dctEntitys = null;
      cloneDT.dctFields = null;
      cloneDT.pkList = new ArrayList<>(10);
      return cloneDT;
   }

   public synchronized void createPropIndexsNoCache() {
      // Builds a case-insensitive index in a local map and assigns it only once it is complete.
      Map<String, IDataEntityProperty> tmpMap = new CaseInsensitiveMap<>();
      this.createPropIndexs(this, tmpMap);
      this.propindexs = tmpMap;
   }

   public void clearSubEntityTypecache() {
      // Replaces the map rather than clearing it, and also drops this tenant's entry from the
      // shared LRU cache.
      this.subEntityTypecache = new ConcurrentHashMap<>();
      subEntityTypeLRUCache.remove(getCacheMapKey(this.getName()));
   }

   public void clearRefEntityTypeVer() {
      this.refEntityTypeVer = new ConcurrentHashMap<>();
   }

   private static String getCacheMapKey(String entityTypeName) {
      // Without a request context the key is the bare entity name, so all such callers share one
      // cache entry.
      if (RequestContext.get() == null) {
         return entityTypeName;
      } else {
         String tenantId = RequestContext.get().getTenantId();
         return tenantId + "." + entityTypeName;
      }
   }

   static {
      // Integer.getInteger reads JVM system properties; an absent or non-numeric value falls back
      // to 0 and 2000.
      subEntityLRUCount = Integer.getInteger(SUBENTITYTYPECACHELRUSUBKEY, 0);
      subEntityLRUEntityCount = Integer.getInteger(SUBENTITYTYPECACHELRUENTITYKEY, 2000);
      ConfigurationUtil.observeChange(SUBENTITYTYPECACHELRUSUBKEY, new ConfigurationChangeListener() {
         public void onChange(Object key, Object newValue) {
            // Rereads the system property rather than using newValue. Per-entity maps that already
            // exist keep the capacity they were created with.
            MainEntityType.subEntityLRUCount = Integer.getInteger(MainEntityType.SUBENTITYTYPECACHELRUSUBKEY, 0);
         }
      });
      // Created after its capacity has been read, so later changes to that property do not resize
      // the outer map.
      subEntityTypeLRUCache = Collections.synchronizedMap(new LRUMap<>(subEntityLRUEntityCount));
      // The shared Empty instance is built last in static initialization and is named "empty".
      Empty = new MainEntityType();
      Empty.setName("empty");
   }
}
