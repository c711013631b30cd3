/*
 * Sets up a FieldProp as a Long property stored in a BIGINT column, and answers IValidatorHanlder
 * with an emptiness check and a validator list.
 */
package kd.bos.entity.property;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.IValueComparator;

/**
 * A Long field, able to be the primary key.
 */
public class LongProp extends FieldProp implements IValidatorHanlder {

    public LongProp() {
        // Defaults to not being the primary key.
        this(false);
    }

    public LongProp(boolean isPrimaryKey) {
        setPrimaryKey(isPrimaryKey);
        setPropertyType(Long.class);
        setDbType(Types.BIGINT);
    }

    /**
     * Null and 0 count as no value.
     */
    @Override
    public IValueComparator getValueComparator() {
        // A non-Number such as the String "0" is not empty, but a Double 0.5 is, since longValue
        // truncates it to 0.
        return o -> o == null || o instanceof Number && ((Number) o).longValue() == 0L;
    }

    @Override
    public List<AbstractValidator> getValidators() {
        // A fresh empty list on each call.
        return new ArrayList<>();
    }
}
