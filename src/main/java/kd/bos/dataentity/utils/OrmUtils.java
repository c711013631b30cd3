/*
 * Builds a DataEntityType for a Java class by reflection and caches it. The class annotation gives
 * the table alias and the route key. Each public no-argument getter with a simple, complex or
 * collection property annotation becomes a property, paired with its matching setter.
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.clr.ComplexProperty;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.clr.SimpleProperty;

/**
 * Describes classes from their public getters marked with a property attribute, and their table
 * and route from a {@link DataEntityTypeAttribute}.
 */
public class OrmUtils {
    private static final Map<Class<?>, DataEntityType> TYPES = new ConcurrentHashMap<>();

    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> type) {
        // describe runs once for each class not yet cached; later calls get the same cached
        // description.
        return TYPES.computeIfAbsent(type, OrmUtils::describe);
    }

    private static DataEntityType describe(Class<?> type) {
        DataEntityType dt = new DataEntityType(type);
        DataEntityTypeAttribute table = type.getAnnotation(DataEntityTypeAttribute.class);
        if (table != null) {
            // A blank tableName or dbRouteKey leaves the alias or route key null, not empty.
            dt.setAlias(nameOf(table.tableName(), null));
            dt.setDBRouteKey(nameOf(table.dbRouteKey(), null));
        }
        List<DataEntityProperty> props = new ArrayList<>();
        for (Method getter : type.getMethods()) {
            // Bridge methods and methods with parameters are skipped, so a covariant override is
            // read only through its real method.
            if (getter.isBridge() || getter.getParameterCount() != 0) {
                continue;
            }
            SimplePropertyAttribute simple = getter.getAnnotation(SimplePropertyAttribute.class);
            ComplexPropertyAttribute complex = getter.getAnnotation(ComplexPropertyAttribute.class);
            CollectionPropertyAttribute collection = getter.getAnnotation(CollectionPropertyAttribute.class);
            // The base name drops an "is" or "get" prefix: getBillNo gives BillNo, isPrimary gives
            // Primary, and any other name is kept whole.
            String baseName = getter.getName().startsWith("is") ? getter.getName().substring(2)
                : getter.getName().startsWith("get") ? getter.getName().substring(3) : getter.getName();
            Method setter = findSetter(type, "set" + baseName, getter.getReturnType());
            // Only the first of simple, complex and collection that is present is used, and a
            // getter with none adds no property. A blank annotated name falls back to the base
            // name, and a missing setter is passed on as null.
            if (simple != null) {
                props.add(new SimpleProperty(nameOf(simple.name(), baseName), simple.alias(), simple.isPrimaryKey(),
                    getter, setter));
            } else if (complex != null) {
                props.add(new ComplexProperty(nameOf(complex.name(), baseName), getter, setter));
            } else if (collection != null) {
                props.add(new CollectionProperty(nameOf(collection.name(), baseName),
                    collection.collectionItemPropertyType(), getter, setter));
            }
        }
        // getMethods returns methods in no particular order, so sorting by name gives the same
        // property order on every run.
        props.sort(Comparator.comparing(DataEntityProperty::getName));
        for (DataEntityProperty prop : props) {
            dt.addProperty(prop);
        }
        return dt;
    }

    private static String nameOf(String annotated, String baseName) {
        return StringUtils.isBlank(annotated) ? baseName : annotated;
    }

    /**
     * Returns a setter whose parameter type equals the getter's return type. Failing that, it
     * returns the last setter found whose parameter is a supertype, else null. For an Integer
     * getter, setX(Integer) beats setX(Number).
     */
    private static Method findSetter(Class<?> type, String name, Class<?> valueType) {
        Method found = null;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1 && !m.isBridge()) {
                Class<?> p = m.getParameterTypes()[0];
                if (p == valueType) {
                    return m;
                }
                if (p.isAssignableFrom(valueType)) {
                    found = m;
                }
            }
        }
        return found;
    }
}
