/*
 * Declares no members beyond those inherited from DecimalProp.
 */
package kd.bos.entity.property;

public class StepperProp extends DecimalProp {
}
