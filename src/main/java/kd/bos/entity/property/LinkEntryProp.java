/*
 * Declares nothing of its own; all behaviour comes from EntryProp.
 */
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
