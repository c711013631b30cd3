/*
 * An empty DecimalProp subtype; all behaviour comes from DecimalProp.
 */
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
