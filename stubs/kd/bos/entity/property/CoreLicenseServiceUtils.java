// Stand-in for the platform's licence service, which is not part of this library: it always
// answers that the XK single-organisation mode is not licensed, and nothing switches it.
package kd.bos.entity.property;

public class CoreLicenseServiceUtils {

    public static boolean isXKSingleMode() {
        return false;
    }
}
