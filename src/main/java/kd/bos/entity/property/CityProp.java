/*
 * Adds no members, so all of its behaviour comes from BasedataProp.
 */
package kd.bos.entity.property;

public class CityProp extends BasedataProp {
}
