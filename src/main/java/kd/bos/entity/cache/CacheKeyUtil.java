package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/**
 * Parts of the keys of per-account caches.
 */
public class CacheKeyUtil {

    /**
     * The account of the current request.
     */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
