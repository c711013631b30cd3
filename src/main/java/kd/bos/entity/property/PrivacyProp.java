/*
 * Declares no members; through TextProp it acts as a plain FieldProp.
 */
package kd.bos.entity.property;

public class PrivacyProp extends TextProp {
}
