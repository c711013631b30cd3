package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type that is part of the public SDK surface.
 */
@Retention(RetentionPolicy.CLASS)
public @interface SdkPublic {
}
