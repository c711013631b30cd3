package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.orm.query.fulltext.FullTextIndex;

/**
 * An entity type: a dynamic type with field lookup, sub types and initialization state.
 */
public class EntityType extends DynamicObjectType {
    /**
     * Case-insensitive index of the properties of this type and its child entities, built on first
     * use.
     */
    protected transient Map<String, IDataEntityProperty> propindexs;
    private transient boolean initialized;
    private boolean unmodifiable;
    private transient Object dataEntityReferenceSchema;
    private List<FullTextIndex> fullTextIndexes = new ArrayList<>();

    /**
     * The fields of this entity alone: its field properties other than the primary key.
     */
    public Map<String, IDataEntityProperty> getFields() {
        ISimpleProperty pk = getPrimaryKey();
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : getProperties()) {
            if (prop instanceof IFieldHandle && prop != pk) {
                fields.put(prop.getName(), prop);
            }
        }
        return fields;
    }

    /**
     * Finds a property of this type or of its child entities by name, ignoring case; this type's
     * own properties come first.
     */
    public IDataEntityProperty findProperty(String name) {
        Map<String, IDataEntityProperty> map = propindexs;
        if (map == null) {
            map = new CaseInsensitiveMap<>();
            createPropIndexs(this, map);
            propindexs = map;
        }
        return map.get(name);
    }

    protected void createPropIndexs(EntityType type, Map<String, IDataEntityProperty> map) {
        for (IDataEntityProperty prop : type.getProperties()) {
            map.putIfAbsent(prop.getName(), prop);
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof ICollectionProperty && ((ICollectionProperty) prop).getItemType() instanceof EntityType) {
                createPropIndexs((EntityType) ((ICollectionProperty) prop).getItemType(), map);
            }
        }
    }

    /**
     * A copy holding only the named properties, those getSubEntityTypeProperties adds and the ref
     * id properties of the kept references.
     */
    protected EntityType createSubEntityType(List<String> props) {
        Set<String> names = getSubEntityTypeProperties(props);
        for (IDataEntityProperty prop : getProperties()) {
            if (prop instanceof DynamicComplexProperty && names.contains(prop.getName())
                    && StringUtils.isNotBlank(((DynamicComplexProperty) prop).getRefIdPropName())) {
                names.add(((DynamicComplexProperty) prop).getRefIdPropName());
            }
        }
        EntityType type;
        try {
            type = (EntityType) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        List<IDataEntityProperty> kept = new ArrayList<>(type.getProperties());
        type.getProperties().clear();
        for (IDataEntityProperty prop : kept) {
            if (names.contains(prop.getName())) {
                type.addProperty((DynamicProperty) prop);
            }
        }
        return type;
    }

    /**
     * The given names plus the primary key.
     */
    protected Set<String> getSubEntityTypeProperties(Collection<String> properties) {
        Set<String> set = new HashSet<>(properties);
        if (getPrimaryKey() != null) {
            set.add(getPrimaryKey().getName());
        }
        return set;
    }

    public void endInit() {
        propindexs = null;
        initialized = true;
    }

    /**
     * True once endInit has run.
     */
    public boolean isInitialized() {
        return initialized;
    }

    public boolean isUnmodifiable() {
        return unmodifiable;
    }

    public void setUnmodifiable(boolean unmodifiable) {
        this.unmodifiable = unmodifiable;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        EntityType type = (EntityType) super.clone();
        type.afterClone();
        return type;
    }

    /**
     * Called on a copy; the copy builds its own property index.
     */
    protected void afterClone() {
        propindexs = null;
    }

    /**
     * Tells cached copies of this type apart: its version.
     */
    public String getCacheFlag() {
        return getVersion();
    }

    public Object getDataEntityReferenceSchema() {
        return dataEntityReferenceSchema;
    }

    public void setDataEntityReferenceSchema(Object dataEntityReferenceSchema) {
        this.dataEntityReferenceSchema = dataEntityReferenceSchema;
    }

    @CollectionPropertyAttribute(name = "FullTextIndexes", collectionItemPropertyType = FullTextIndex.class)
    public List<FullTextIndex> getFullTextIndexes() {
        return fullTextIndexes;
    }

    /**
     * The index in use: the first of the list, or null when there is none.
     */
    public FullTextIndex getFullTextIndex(List<FullTextIndex> indexes) {
        return indexes == null || indexes.isEmpty() ? null : indexes.get(0);
    }
}
