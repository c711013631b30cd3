/*
 * A kind of entry type; all of its behavior comes from EntryType.
 */
package kd.bos.entity;

public class EmbedSubEntryType extends EntryType {
}
