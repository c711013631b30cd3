/*
 * Adds no members to BasedataProp; ModifierProp extends this empty type.
 */
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
