/*
 * A FieldProp subtype with no members, giving one field tree node.
 */
package kd.bos.entity.property;

public class CheckboxGroupProp extends FieldProp {
}
