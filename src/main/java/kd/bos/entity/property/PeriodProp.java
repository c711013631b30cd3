/*
 * Declares nothing of its own beyond what BasedataProp provides.
 */
package kd.bos.entity.property;

public class PeriodProp extends BasedataProp {
}
