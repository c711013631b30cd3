/*
 * Declares nothing beyond FieldProp, so it inherits one-node tree building.
 */
package kd.bos.entity.property;

public class FormulaProp extends FieldProp {
}
