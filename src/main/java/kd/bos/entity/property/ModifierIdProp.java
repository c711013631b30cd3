/*
 * Inherits LongProp as is: Long type, BIGINT column, not a primary key, null or 0 counted as
 * empty.
 */
package kd.bos.entity.property;

public class ModifierIdProp extends LongProp {
}
