package kd.bos.entity;

/**
 * How permissions are controlled for an entity.
 */
public class PermissionControlType {
}
