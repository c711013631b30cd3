/*
 * Runs SQL over plain JDBC, opening a new DriverManager connection for each call and closing it,
 * with its statement and results, when the call ends. Each setting is read from a system property
 * named with the route key as a suffix, falling back to the name without the suffix. Failures
 * surface as the unchecked DBException, whose message begins with the SQL text or the script
 * resource.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Plain JDBC. A route connects to the URL in system property "db.url.&lt;routeKey&gt;", else "db.url";
 * user and password likewise ("db.user", "db.password").
 */
public class DB {
    private DB() {
    }

    /**
     * Parameters are bound in order; a SqlParameter gives its own SQL type.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        // The resources close after the handler returns, so the handler must take everything it
        // needs from the ResultSet before it returns.
        try (Connection con = getConnection(route); PreparedStatement ps = prepare(con, sql, params);
            ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new DBException(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSql(), builder.getParams(), handler);
    }

    /**
     * Returns the number of rows changed.
     */
    public static int execute(DBRoute route, String sql, Object[] params) {
        try (Connection con = getConnection(route); PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DBException(sql, e);
        }
    }

    /**
     * Runs the statements of a classpath script, separated by ";".
     */
    public static void executeScript(DBRoute route, String resource) {
        String script;
        // The whole script is read as UTF-8 before any connection opens, so a missing resource
        // fails as a DBException before any statement runs.
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("resource not found: " + resource);
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DBException(resource, e);
        }
        try (Connection con = getConnection(route); Statement st = con.createStatement()) {
            // The split is textual: every ';' ends a statement, and blank pieces, such as the one
            // after a trailing ';', are skipped. Statements run in order on one connection and
            // stop at the first failure; statements already run are not undone here.
            for (String sql : script.split(";")) {
                if (StringUtils.isNotBlank(sql)) {
                    st.execute(sql);
                }
            }
        } catch (SQLException e) {
            throw new DBException(resource, e);
        }
    }

    private static Connection getConnection(DBRoute route) throws SQLException {
        return DriverManager.getConnection(setting("db.url", route), setting("db.user", route),
            setting("db.password", route));
    }

    private static String setting(String name, DBRoute route) {
        // For route key "meta", db.url.meta is used when it is set, else db.url; if neither is
        // set, the value is null.
        String value = System.getProperty(name + "." + route.getRouteKey());
        return value != null ? value : System.getProperty(name);
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        // JDBC indexes start at 1, so params[0] binds to the first '?'.
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof SqlParameter) {
                SqlParameter p = (SqlParameter) params[i];
                ps.setObject(i + 1, p.getValue(), p.getSqlType());
            } else {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }

    /**
     * A failed statement, unchecked.
     */
    public static class DBException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public DBException(String sql, Exception cause) {
            super(sql + ": " + cause.getMessage(), cause);
        }
    }
}
