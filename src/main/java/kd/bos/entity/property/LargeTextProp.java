/*
 * Adds no members, so it acts as TextProp, itself a bare FieldProp.
 */
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
