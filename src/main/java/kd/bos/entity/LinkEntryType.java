/*
 * An entry type variant; EntryType supplies everything it does.
 */
package kd.bos.entity;

public class LinkEntryType extends EntryType {
}
