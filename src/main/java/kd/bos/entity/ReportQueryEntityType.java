/*
 * A kind of query entity type that adds nothing to QueryEntityType.
 */
package kd.bos.entity;

public class ReportQueryEntityType extends QueryEntityType {
}
