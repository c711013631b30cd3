/*
 * Adds nothing; through MuliLangTextProp and TextProp it is a bare FieldProp.
 */
package kd.bos.entity.property;

public class NameProp extends MuliLangTextProp {
}
