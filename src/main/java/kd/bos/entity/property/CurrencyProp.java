/*
 * A BasedataProp subtype adding no fields, methods or overrides at all.
 */
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
}
