/*
 * Adds no members; behaves exactly as its parent DecimalProp.
 */
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
