package kd.bos.entity.gray;

/**
 * The app group of a gray release that this node serves.
 */
public class AppGroupUtils {

    /**
     * The group set in the system property "appgroup", else "defaultGroup".
     */
    public static String getCurrentAppGroup() {
        return System.getProperty("appgroup", "defaultGroup");
    }
}
