/*
 * An entry type variant with no members beyond those of EntryType.
 */
package kd.bos.entity;

public class TreeEntryType extends EntryType {
}
