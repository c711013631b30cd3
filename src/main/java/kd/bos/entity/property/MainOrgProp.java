/*
 * Adds no members to OrgProp, which in turn adds none to BasedataProp.
 */
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
}
