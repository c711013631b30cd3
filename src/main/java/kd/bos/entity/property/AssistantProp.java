/*
 * A BasedataProp subtype that declares no fields or methods of its own.
 */
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
}
