/*
 * FieldProp subtype with no members; DateTimeProp and CreateDateProp build on it.
 */
package kd.bos.entity.property;

public class DateProp extends FieldProp {
}
