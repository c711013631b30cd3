/*
 * Adds no members to BasedataProp; MainOrgProp builds on this empty type.
 */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
