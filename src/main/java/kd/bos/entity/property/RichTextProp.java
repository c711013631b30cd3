/*
 * Adds nothing; via LargeTextProp and TextProp it behaves as FieldProp.
 */
package kd.bos.entity.property;

public class RichTextProp extends LargeTextProp {
}
