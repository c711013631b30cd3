/*
 * Inherits FieldProp unchanged, including its single node in the field tree.
 */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
