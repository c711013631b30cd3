/*
 * Declares no members; behaves exactly as BasedataProp.
 */
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
