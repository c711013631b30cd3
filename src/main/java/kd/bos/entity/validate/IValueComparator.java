package kd.bos.entity.validate;

/**
 * Tells whether a field value counts as empty.
 */
@FunctionalInterface
public interface IValueComparator {

    boolean compareValue(Object value);
}
