/*
 * A kind of main entity type that adds nothing to MainEntityType.
 */
package kd.bos.entity;

public class ParameterEntityType extends MainEntityType {
}
