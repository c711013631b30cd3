/*
 * Declares no members; behaves exactly as its parent BasedataProp.
 */
package kd.bos.entity.property;

public class MasterBasedataProp extends BasedataProp {
}
