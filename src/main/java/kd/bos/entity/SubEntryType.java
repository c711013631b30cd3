/*
 * A kind of entry type; EntryType gives all of its behavior.
 */
package kd.bos.entity;

public class SubEntryType extends EntryType {
}
