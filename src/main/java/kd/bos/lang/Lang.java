package kd.bos.lang;

import kd.bos.context.RequestContext;

/**
 * The languages; the name is the locale id.
 */
public enum Lang {
    zh_CN, zh_TW, en_US;

    /**
     * The request's language, else zh_CN.
     */
    public static Lang get() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? zh_CN : rc.getLang();
    }
}
