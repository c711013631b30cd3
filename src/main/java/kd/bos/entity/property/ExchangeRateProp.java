/*
 * A DecimalProp subtype that adds nothing, so it acts as FieldProp.
 */
package kd.bos.entity.property;

public class ExchangeRateProp extends DecimalProp {
}
