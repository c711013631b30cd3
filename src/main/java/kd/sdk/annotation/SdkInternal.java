package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member that is internal to the platform, though visible.
 */
@Retention(RetentionPolicy.CLASS)
public @interface SdkInternal {
}
