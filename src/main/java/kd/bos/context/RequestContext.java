/*
 * Holds one RequestContext per thread: the tenant, account, user and language of the request being
 * served. Replacing or removing the context also drops the thread's ThreadCache, so values cached
 * for one request never reach the next.
 */
package kd.bos.context;

import kd.bos.cache.ThreadCache;
import kd.bos.lang.Lang;

/**
 * The context of the current request, bound to the thread. Setting or removing it starts a new
 * request, so the thread cache is dropped.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private String tenantCode;
    private String tenantId;
    private String accountId;
    /**
     * Defaults to 0 until set.
     */
    private long currUserId;
    private Lang lang;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Unlike set, this creates and binds a new context without clearing ThreadCache.
     */
    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        // The cache is cleared before the new context is bound.
        ThreadCache.clear();
        CURRENT.set(rc);
    }

    public static void remove() {
        ThreadCache.clear();
        CURRENT.remove();
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
