/*
 * A BasedataProp subtype that overrides nothing and adds no state.
 */
package kd.bos.entity.property;

public class BizBasedataProp extends BasedataProp {
}
