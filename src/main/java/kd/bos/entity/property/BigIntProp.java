/*
 * A FieldProp subtype with no members; every behaviour is inherited.
 */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
}
