/*
 * Declares no members; all behaviour comes from EntryProp.
 */
package kd.bos.entity.property;

public class TreeEntryProp extends EntryProp {
}
