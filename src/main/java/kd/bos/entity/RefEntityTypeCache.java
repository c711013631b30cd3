package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Resolves referenced entity types, each cut to the properties its references use.
 */
public class RefEntityTypeCache {
    private RefEntityTypeCache() {
    }

    /**
     * One lookup per reference; a later reference to the same entity replaces an earlier one.
     */
    public static Map<String, DynamicObjectType> getRefTypes(List<RefPropType> refPropTypes) {
        Map<String, DynamicObjectType> types = new HashMap<>();
        for (RefPropType ref : refPropTypes) {
            Set<String> props = new TreeSet<>();
            addProps(props, ref);
            putRefType(types, ref.getId(), props);
        }
        return types;
    }

    /**
     * One lookup per entity with the properties of all its references merged. A reference to the
     * type itself resolves to the type, without loading it.
     */
    public static Map<String, DynamicObjectType> getRefTypes(MainEntityType type) {
        Map<String, Set<String>> refs = new LinkedHashMap<>();
        for (RefPropType ref : type.getRefPropTypes()) {
            addProps(refs.computeIfAbsent(ref.getId(), k -> new TreeSet<>()), ref);
        }
        Map<String, DynamicObjectType> types = new HashMap<>();
        for (Map.Entry<String, Set<String>> ref : refs.entrySet()) {
            if (StringUtils.equalsIgnoreCase(ref.getKey(), type.getName())) {
                types.put(ref.getKey(), type);
            } else {
                putRefType(types, ref.getKey(), ref.getValue());
            }
        }
        return types;
    }

    private static void addProps(Set<String> props, RefPropType ref) {
        if (StringUtils.isNotBlank(ref.getProps())) {
            for (String prop : ref.getProps().split(",")) {
                props.add(prop.trim());
            }
        }
    }

    private static void putRefType(Map<String, DynamicObjectType> types, String number, Set<String> props) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        if (type != null) {
            types.put(number, type.createSubEntityType(new ArrayList<>(props)));
        }
    }
}
