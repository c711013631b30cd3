/*
 * A kind of parameter entity type; all of its behavior comes from ParameterEntityType.
 */
package kd.bos.entity;

public class PublicParameterEntityType extends ParameterEntityType {
}
