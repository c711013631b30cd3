/*
 * Declares no members; it inherits everything from FieldProp unchanged.
 */
package kd.bos.entity.property;

public class RadioOptGroupProp extends FieldProp {
}
