/*
 * Adds nothing to ComboProp, so it behaves as a plain ComboProp.
 */
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
