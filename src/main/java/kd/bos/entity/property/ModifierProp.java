/*
 * Adds nothing to UserProp, which adds nothing to BasedataProp.
 */
package kd.bos.entity.property;

public class ModifierProp extends UserProp {
}
