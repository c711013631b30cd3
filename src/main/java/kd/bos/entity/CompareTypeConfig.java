package kd.bos.entity;

/**
 * The compare-type settings a field keeps beside its compare groups. None are defined here, so it
 * serializes as an empty element.
 */
public class CompareTypeConfig {
}
