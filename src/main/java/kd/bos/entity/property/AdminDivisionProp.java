/*
 * Declares no members, so it behaves just like its parent FieldProp.
 */
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
}
