package kd.bos.entity.property;

import java.sql.Types;

/**
 * A String field, able to be the primary key.
 */
public class VarcharProp extends FieldProp {

    public VarcharProp() {
        this(false);
    }

    public VarcharProp(boolean isPrimaryKey) {
        setPrimaryKey(isPrimaryKey);
        setPropertyType(String.class);
        setDbType(Types.VARCHAR);
    }
}
