/*
 * A kind of entry type that adds nothing to EntryType's behavior.
 */
package kd.bos.entity;

public class JsonSubEntryType extends EntryType {
}
