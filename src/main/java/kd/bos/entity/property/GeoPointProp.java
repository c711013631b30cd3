/*
 * A FieldProp subtype with no members or overrides of its own.
 */
package kd.bos.entity.property;

public class GeoPointProp extends FieldProp {
}
