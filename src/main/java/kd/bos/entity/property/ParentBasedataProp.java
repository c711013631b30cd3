/*
 * An empty BasedataProp subtype; every member is inherited.
 */
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
}
