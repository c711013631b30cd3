/*
 * Takes every behaviour from QtyProp, declaring no members of its own.
 */
package kd.bos.entity.property;

public class BaseUnitqtyProp extends QtyProp {
}
