package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

/**
 * Texts of the code: the text given is the zh_CN text of its resource key.
 */
public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resKey, String project) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String resKey, String project) {
        return new LocaleString(Lang.zh_CN.toString(), text);
    }
}
