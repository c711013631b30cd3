/*
 * Inherits everything from BasedataProp and declares no members itself.
 */
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
}
