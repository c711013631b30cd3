/*
 * Adds nothing to SubEntryProp, which itself adds nothing to EntryProp.
 */
package kd.bos.entity.property;

public class TreeSubEntryProp extends SubEntryProp {
}
