package kd.bos.entity;

/**
 * An application's runtime information, cached by EntityMetadataLocalCache.
 */
public class AppInfo {
}
