/*
 * An empty FieldProp subtype; every member is inherited unchanged.
 */
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
}
