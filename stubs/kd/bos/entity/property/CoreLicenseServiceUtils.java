package kd.bos.entity.property;

/**
 * Stand-in for the platform's licence service, which is not part of this library: it always
 * answers that XK single mode is off.
 */
public class CoreLicenseServiceUtils {

    public static boolean isXKSingleMode() {
        return false;
    }
}
