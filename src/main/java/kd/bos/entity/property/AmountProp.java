/*
 * Inherits all behaviour unchanged from DecimalProp and adds nothing itself.
 */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
