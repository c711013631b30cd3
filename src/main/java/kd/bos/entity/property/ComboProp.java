/*
 * FieldProp subtype declaring nothing itself; BillStatusProp extends it in turn.
 */
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
}
