package kd.bos.dataentity;

/**
 * A value bound to a SQL parameter, with its java.sql.Types type.
 */
public class SqlParameter {
    private final int sqlType;
    private final Object value;

    public SqlParameter(int sqlType, Object value) {
        this.sqlType = sqlType;
        this.value = value;
    }

    public int getSqlType() {
        return sqlType;
    }

    public Object getValue() {
        return value;
    }
}
