/*
 * Adds nothing to IntegerProp, which itself adds nothing to FieldProp.
 */
package kd.bos.entity.property;

public class PrintCountProp extends IntegerProp {
}
