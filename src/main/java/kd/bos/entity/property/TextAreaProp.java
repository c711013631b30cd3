/*
 * Declares nothing; behaves exactly as TextProp, an empty FieldProp subtype.
 */
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
}
