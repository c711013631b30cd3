/*
 * The basedata kinds a field tree node records under its basedataType key.
 */
package kd.bos.entity.property;

public enum BasedataTypeEnum {
    BaseData, MulBaseData
}
