/*
 * getDataManager returns an IDataManager whose read calls load for the given ids, then lists the
 * rows in the order of ids. load issues one select per type over its simple columns that are not
 * db-ignored, filtered by an IN on a key column, and turns each row into an instance. It then
 * recurses once per collection property to fill each parent's item list from the item table, keyed
 * by the parent primary key. convert brings database values and requested ids to the property type
 * so that map lookups between them agree.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.lang.Lang;

/**
 * A type's table is its alias and a property's column its alias. The items of a collection
 * property come from the item type's table, joined on the parent's primary key column.
 */
public class DataManagerUtils {

    public static IDataManager getDataManager(IDataEntityType type) {
        return ids -> {
            ISimpleProperty pk = type.getPrimaryKey();
            List<Object> list = new ArrayList<>();
            Map<Object, List<Object>> rows =
                load(DBRoute.of(type.getDBRouteKey()), type, pk.getAlias(), pk.getPropertyType(), ids);
            for (Object id : ids) {
                // Converts the id first, so an Integer 5 finds rows grouped under Long 5. Ids with
                // no row are skipped, and a repeated id adds its rows twice.
                List<Object> row = rows.get(convert(id, pk.getPropertyType()));
                if (row != null) {
                    list.addAll(row);
                }
            }
            return list.toArray();
        };
    }

    /**
     * Reads the rows of type whose keyColumn is one of keys, grouped by that column's value.
     */
    private static Map<Object, List<Object>> load(DBRoute route, IDataEntityType type, String keyColumn,
        Class<?> keyType, Collection<Object> keys) {
        Map<Object, List<Object>> result = new LinkedHashMap<>();
        // An empty key set issues no query, which also ends the recursion when a parent load found
        // no rows.
        if (keys.isEmpty()) {
            return result;
        }
        List<IDataEntityProperty> columns = new ArrayList<>();
        // The key column comes first, so in the result set column 1 is the key and columns[i] is
        // read from column i + 2; both loops depend on this order.
        StringBuilder sql = new StringBuilder("select ").append(keyColumn);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ISimpleProperty && !property.isDbIgnore()) {
                columns.add(property);
                sql.append(", ").append(property.getAlias());
            }
        }
        ISimpleProperty pk = type.getPrimaryKey();
        SqlBuilder builder = new SqlBuilder().append(sql.append(" from ").append(type.getAlias()).toString());
        builder.appendIn("where " + keyColumn, keys.toArray());
        if (pk != null) {
            // Within each key's group, rows come back in primary key order.
            builder.append(" order by " + pk.getAlias());
        }

        Map<Object, Object> byPk = new LinkedHashMap<>();
        DB.query(route, builder, rs -> {
            while (rs.next()) {
                Object obj = type.createInstance();
                for (int i = 0; i < columns.size(); i++) {
                    IDataEntityProperty property = columns.get(i);
                    property.loadValue(obj, convert(rs.getObject(i + 2), property.getPropertyType()));
                }
                // Groups by the converted key so that the lookups by converted id in read match.
                result.computeIfAbsent(convert(rs.getObject(1), keyType), k -> new ArrayList<>()).add(obj);
                if (pk != null) {
                    // byPk gathers the loaded parents so their items can be read in one query per
                    // collection property.
                    byPk.put(pk.getValueFast(obj), obj);
                }
            }
            return result;
        });

        // Items are read from the item type's table using the parent primary key alias as their
        // key column, so that table must carry a column of that name. Item types with a blank
        // alias are not loaded.
        for (IDataEntityProperty property : type.getProperties()) {
            if (pk != null && property instanceof ICollectionProperty) {
                IDataEntityType itemType = ((ICollectionProperty)property).getItemType();
                if (StringUtils.isNotBlank(itemType.getAlias())) {
                    Map<Object, List<Object>> items =
                        load(route, itemType, pk.getAlias(), pk.getPropertyType(), byPk.keySet());
                    for (Map.Entry<Object, Object> obj : byPk.entrySet()) {
                        // A parent with no item rows gets an empty list, never null.
                        property.loadValue(obj.getValue(), items.getOrDefault(obj.getKey(), new ArrayList<>()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Converts a column value to the property's type. Text read into a LocaleString is the
     * zh_CN value.
     */
    private static Object convert(Object value, Class<?> type) {
        // Already the right type, or null, passes through unchanged.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        // Narrows any Number, for example a BigDecimal 7.9 becomes 7L, since longValue truncates.
        if (value instanceof Number && (type == Long.class || type == long.class)) {
            return ((Number)value).longValue();
        }
        if (value instanceof Number && (type == Integer.class || type == int.class)) {
            return ((Number)value).intValue();
        }
        // Any other value becomes its toString text when a String is wanted.
        if (type == String.class) {
            return value.toString();
        }
        if (type == LocaleString.class) {
            return new LocaleString(Lang.zh_CN.name(), value.toString());
        }
        // Other mismatches are returned as read, for example an Integer wanted as BigDecimal stays
        // an Integer.
        return value;
    }
}
