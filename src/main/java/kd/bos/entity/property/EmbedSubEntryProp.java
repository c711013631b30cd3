/*
 * Declares no members; its behaviour comes wholly from SubEntryProp.
 */
package kd.bos.entity.property;

public class EmbedSubEntryProp extends SubEntryProp {
}
