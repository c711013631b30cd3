/*
 * A main entity type variant; MainEntityType supplies everything it does.
 */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
}
