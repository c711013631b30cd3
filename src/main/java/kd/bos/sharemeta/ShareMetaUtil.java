package kd.bos.sharemeta;

/**
 * Where entity metadata is cached locally.
 */
public class ShareMetaUtil {

    /**
     * The local cache region of an entity's metadata. No metadata is shared between accounts
     * here, so every entity stays in its account's region.
     */
    public static String getLocalCacheRegion(String region, String entityNumber) {
        return region;
    }
}
