/*
 * FieldProp subtype with no members; AmountProp and ExchangeRateProp extend it.
 */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
}
