/*
 * Adds no members to TextProp, so it behaves as a plain FieldProp.
 */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
