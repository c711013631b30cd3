/*
 * An empty FieldProp subtype with no members of its own.
 */
package kd.bos.entity.property;

public class SignatureProp extends FieldProp {
}
