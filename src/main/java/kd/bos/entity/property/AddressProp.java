/*
 * A field type adding no members to the FieldProp it extends.
 */
package kd.bos.entity.property;

public class AddressProp extends FieldProp {
}
