/*
 * Reads users from the "sys" database route: department ids and department records through the
 * positions in t_sec_userposition, a per-user setting, the current user's record and the company
 * of the main department. The id-list methods take a user id. The record methods and the company
 * lookup use the current request's user from RequestContext. MAIN and INCHARGE are fragments
 * appended to one shared position query, so main versus all positions and in-charge versus any are
 * chosen by concatenation. records() builds each result type on the fly from the selected fields
 * and the column classes the result set reports.
 */
package kd.bos.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Users, their departments (t_org_org rows, through the positions in t_sec_userposition) and
 * settings, read from the database. Selected fields are comma separated names; field "x" reads
 * column "fx", e.g. "id,number,name".
 */
public class DefaultUserService implements IUserService {
    private static final DBRoute ROUTE = DBRoute.of("sys");

    /**
     * Every department query starts from this; callers append fragments that begin with " and",
     * and deptIds then adds its ordering.
     */
    private static final String DEPT_IDS = "select distinct fdeptid from t_sec_userposition where fuserid = ?";

    private static final String MAIN = " and fismain = '1'";

    private static final String INCHARGE = " and fisincharge = '1'";

    private static final String DEPTS = "select * from t_org_org where fid in (%s) order by fid";

    private static final String COMPANY = "select c.fid, c.fnumber, c.fname from t_sec_userposition p"
        + " join t_org_org d on d.fid = p.fdeptid join t_org_org c on c.fid = d.fcompanyid"
        + " where p.fuserid = ? and p.fismain = '1'";

    @Override
    public List<Long> getCurrentUserInchargeDept(long userId) {
        // With both fragments the SQL ends "where fuserid = ? and fismain = '1' and fisincharge =
        // '1' order by fdeptid": the departments of main positions the user is in charge of.
        return deptIds(userId, MAIN + INCHARGE);
    }

    @Override
    public List<Long> getCurrentUserInchargeDepts(long userId) {
        return deptIds(userId, INCHARGE);
    }

    @Override
    public List<Long> getCurrentUserDept(long userId) {
        return deptIds(userId, MAIN);
    }

    @Override
    public List<Long> getCurrentUserDepts(long userId) {
        // An empty filter lists the departments of every position, main or not; distinct drops a
        // department held through two positions.
        return deptIds(userId, "");
    }

    /**
     * Replaces the value an earlier call stored for the key.
     */
    @Override
    public void setSetting(long userId, String key, String value) {
        // Updates first; a count of 0 means no row matched, so the key is new for this user and a
        // row is inserted.
        if (DB.execute(ROUTE, "update t_sec_usersetting set fvalue = ? where fuserid = ? and fkey = ?",
            new Object[] {value, userId, key}) == 0) {
            DB.execute(ROUTE, "insert into t_sec_usersetting (fuserid, fkey, fvalue) values (?, ?, ?)",
                new Object[] {userId, key, value});
        }
    }

    /**
     * Null when the current user has no record.
     */
    @Override
    public DynamicObject getCurrentUser(String selectFields) {
        DynamicObjectCollection rows = records("bos_user", "select * from t_sec_user where fid = ?", selectFields);
        // The query is by fid, so at most the first row is handed back.
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public DynamicObjectCollection getCurrentUserInchargeDeptCollection(String selectFields) {
        return depts(MAIN + INCHARGE, selectFields);
    }

    @Override
    public DynamicObjectCollection getCurrentUserInchargeDeptsCollection(String selectFields) {
        return depts(INCHARGE, selectFields);
    }

    @Override
    public DynamicObjectCollection getCurrentUserDeptCollection(String selectFields) {
        return depts(MAIN, selectFields);
    }

    @Override
    public DynamicObjectCollection getCurrentUserDeptsCollection(String selectFields) {
        return depts("", selectFields);
    }

    /**
     * The id, number and name of the company of the main department; empty when there is none.
     */
    @Override
    public Map<String, Object> getCurrentUserCompany() {
        // Only the first joined row is read; with no main position the map stays empty.
        return DB.query(ROUTE, COMPANY, new Object[] {getCurrentUserId()}, rs -> {
            Map<String, Object> company = new HashMap<>(4);
            if (rs.next()) {
                company.put("id", rs.getLong("fid"));
                company.put("number", rs.getString("fnumber"));
                company.put("name", rs.getString("fname"));
            }
            return company;
        });
    }

    @Override
    public long getCurrentUserId() {
        return RequestContext.getOrCreate().getCurrUserId();
    }

    private List<Long> deptIds(long userId, String filter) {
        return DB.query(ROUTE, DEPT_IDS + filter + " order by fdeptid", new Object[] {userId}, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    private DynamicObjectCollection depts(String filter, String selectFields) {
        // The position query becomes a subquery, e.g. with MAIN: "select * from t_org_org where
        // fid in (select distinct fdeptid from t_sec_userposition where fuserid = ? and fismain =
        // '1') order by fid"; records() fills its single placeholder with the current user id.
        return records("bos_org", String.format(DEPTS, DEPT_IDS + filter), selectFields);
    }

    /**
     * The rows the query gives for the current user, as records holding the selected fields.
     */
    private DynamicObjectCollection records(String typeName, String sql, String selectFields) {
        return DB.query(ROUTE, sql, new Object[] {getCurrentUserId()}, rs -> {
            DynamicObjectType type = new DynamicObjectType(typeName);
            // E.g. "id, name" splits to "id" and " name"; after trimming they read columns fid and
            // fname. findColumn throws SQLException when the column is absent.
            String[] fields = selectFields.split(",");
            int[] columns = new int[fields.length];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = fields[i].trim();
                columns[i] = rs.findColumn("f" + fields[i]);
                DynamicSimpleProperty prop = new DynamicSimpleProperty(fields[i],
                    Class.forName(rs.getMetaData().getColumnClassName(columns[i])));
                // Only a field named exactly "id" becomes the primary key.
                prop.setPrimaryKey("id".equals(fields[i]));
                type.addProperty(prop);
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
            while (rs.next()) {
                // Values are copied in field order through the column indexes found above.
                DynamicObject row = rows.addNew();
                for (int i = 0; i < fields.length; i++) {
                    row.set(fields[i], rs.getObject(columns[i]));
                }
            }
            return rows;
        });
    }
}
