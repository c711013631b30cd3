/*
 * Declares no members; behaves exactly as EntryProp.
 */
package kd.bos.entity.property;

public class NameVersionEntryProp extends EntryProp {
}
