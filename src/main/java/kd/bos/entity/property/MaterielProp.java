/*
 * An empty BasedataProp subtype; every member is inherited unchanged.
 */
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
