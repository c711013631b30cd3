package kd.bos.entity.property;

import java.sql.Types;

/**
 * A Long field, able to be the primary key.
 */
public class LongProp extends FieldProp {

    public LongProp() {
        this(false);
    }

    public LongProp(boolean isPrimaryKey) {
        setPrimaryKey(isPrimaryKey);
        setPropertyType(Long.class);
        setDbType(Types.BIGINT);
    }
}
