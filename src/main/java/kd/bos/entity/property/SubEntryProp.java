package kd.bos.entity.property;

/**
 * An entry whose rows belong to a row of its parent entry.
 */
public class SubEntryProp extends EntryProp {
}
