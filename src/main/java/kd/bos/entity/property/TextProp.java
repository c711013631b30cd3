/*
 * Adds no members to FieldProp; several text field types extend it.
 */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
