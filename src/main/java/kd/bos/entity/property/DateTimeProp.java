/*
 * Extends DateProp without members, so it keeps FieldProp's one-node tree building.
 */
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
