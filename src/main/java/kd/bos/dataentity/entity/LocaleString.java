package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

/**
 * A text per locale id, such as zh_CN.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String lcid, String value) {
        put(lcid, value);
    }

    public String getItem(String lcid) {
        return get(lcid);
    }

    public void setItem(String lcid, String value) {
        put(lcid, value);
    }

    /**
     * The text of the request's language, else the zh_CN text, else any text there is.
     */
    public String getLocaleValue() {
        String value = get(Lang.get().toString());
        if (value == null) {
            value = get(Lang.zh_CN.toString());
        }
        if (value == null) {
            for (String v : values()) {
                if (v != null) {
                    return v;
                }
            }
        }
        return value;
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
