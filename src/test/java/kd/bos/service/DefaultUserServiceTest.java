/*
 * Checks that the default user service resolves the current user's record, departments, in-charge
 * departments and company against an in-memory H2 database seeded once for the whole class. Every
 * test shares those seed rows, chooses the current user by setting it on the request context, and
 * has that context cleared afterwards so no login carries over. Settings are checked by reading
 * the settings table directly rather than through the service.
 */
package kd.bos.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class DefaultUserServiceTest {
    private static final DBRoute SYS = DBRoute.of("sys");
    private final IUserService service = IUserService.getDefInstance();

    @BeforeAll
    static void schema() {
        // The property is set before the first DB call. DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive between connections, so the seeded rows stay visible to every test.
        System.setProperty("db.url.sys", "jdbc:h2:mem:usertest;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        DB.executeScript(SYS, "bos-schema.sql");
        sql("insert into t_sec_user values (1, 'u1', 'Alice'), (2, 'u2', 'Bob')");
        // Companies 100 and 200 have no parent. Departments 101 and 102 sit under 100, and 201
        // sits under 200.
        sql("insert into t_org_org values (100, 'C1', 'Company 1', null), (200, 'C2', 'Company 2', null),"
            + " (101, 'D1', 'Dept 1', 100), (102, 'D2', 'Dept 2', 100), (201, 'D3', 'Dept 3', 200)");
        // user 1: main in 101, in charge of 102, two positions in 201; user 2: main and in charge in 201
        sql("insert into t_sec_userposition values (1, 1, 101, '1', '0'), (2, 1, 102, '0', '1'),"
            + " (3, 1, 201, '0', '0'), (4, 2, 201, '1', '1'), (5, 1, 201, '0', '0')");
    }

    private static void sql(String sql) {
        DB.execute(SYS, sql, new Object[0]);
    }

    @AfterEach
    void reset() {
        // Without this, the user set by one test's login would still be current in the next test.
        RequestContext.remove();
    }

    private static void login(long userId) {
        RequestContext.getOrCreate().setCurrUserId(userId);
    }

    /**
     * Keeps the row order the service returns, which the list assertions compare exactly.
     */
    private static List<Object> values(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void readsTheCurrentUsersRecordDepartmentsAndCompany() {
        login(1);
        assertEquals(1L, service.getCurrentUserId());
        // The field list mixes spaced and unspaced commas, so both separators must be accepted.
        DynamicObject user = service.getCurrentUser("id, number,name");
        assertEquals("u1", user.getString("number"));
        assertEquals("Alice", user.getString("name"));
        assertEquals(1L, user.getPkValue());
        assertFalse(user.containsProperty("fid"));

        assertEquals(Arrays.asList(101L), service.getCurrentUserDept(1));
        // User 1 holds two positions in 201, yet 201 appears only once.
        assertEquals(Arrays.asList(101L, 102L, 201L), service.getCurrentUserDepts(1));
        // User 1 is in charge of 102, not of main department 101, so the main in-charge lookup is
        // empty. User 2 is in charge of main department 201.
        assertEquals(Collections.emptyList(), service.getCurrentUserInchargeDept(1));
        assertEquals(Arrays.asList(102L), service.getCurrentUserInchargeDepts(1));
        assertEquals(Arrays.asList(201L), service.getCurrentUserInchargeDept(2));

        assertEquals(Arrays.asList("D1"), values(service.getCurrentUserDeptCollection("number"), "number"));
        assertEquals(Arrays.asList("Dept 1", "Dept 2", "Dept 3"), values(service.getCurrentUserDeptsCollection("name"), "name"));
        assertTrue(service.getCurrentUserInchargeDeptCollection("id").isEmpty());
        assertEquals(Arrays.asList(102L), values(service.getCurrentUserInchargeDeptsCollection("id"), "id"));
        // The company is the parent of main department 101, which is 100.
        assertEquals(Arrays.asList(100L, "C1", "Company 1"), Arrays.asList(service.getCurrentUserCompany().get("id"),
            service.getCurrentUserCompany().get("number"), service.getCurrentUserCompany().get("name")));

        login(2);
        assertEquals("Bob", service.getCurrentUser("name").getString("name"));
        assertEquals(Arrays.asList(201L), values(service.getCurrentUserInchargeDeptCollection("id"), "id"));
        assertEquals("C2", service.getCurrentUserCompany().get("number"));
    }

    @Test
    void unknownUserGivesEmptyResults() {
        // User 9 has no user or position rows.
        login(9);
        assertNull(service.getCurrentUser("id"));
        assertTrue(service.getCurrentUserDepts(9).isEmpty());
        assertTrue(service.getCurrentUserDeptsCollection("id").isEmpty());
        assertTrue(service.getCurrentUserCompany().isEmpty());
        // An unknown field name raises an exception instead of giving null.
        assertThrows(DB.DBException.class, () -> service.getCurrentUser("nosuchfield"));
    }

    @Test
    void settingWrittenTwiceHoldsTheSecondValue() {
        service.setSetting(1, "theme", "dark");
        // The second write for the same user and key replaces the value, so the lookup finds
        // "light".
        service.setSetting(1, "theme", "light");
        // Under user 2 the same key is stored separately and does not disturb user 1's value.
        service.setSetting(2, "theme", "dark");
        String sql = "select fvalue from t_sec_usersetting where fuserid = ? and fkey = ?";
        assertEquals("light", DB.query(SYS, sql, new Object[] {1L, "theme"}, rs -> rs.next() ? rs.getString(1) : null));
        assertEquals("dark", DB.query(SYS, sql, new Object[] {2L, "theme"}, rs -> rs.next() ? rs.getString(1) : null));
    }
}
