/*
 * Adds no members to TextProp, so it acts as a bare FieldProp.
 */
package kd.bos.entity.property;

public class SubEntryTextProp extends TextProp {
}
