/*
 * An entry type variant that inherits all of its behavior from EntryType.
 */
package kd.bos.entity;

public class NameVersionEntryType extends EntryType {
}
