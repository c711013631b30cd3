package kd.bos.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Puts the texts of a language into a metadata XML file that holds its zh_CN texts.
 */
public class LocaleBuildUtils {
    private static final String ZH_CN = "zh_CN";

    private LocaleBuildUtils() {
    }

    /**
     * A reader that resolves no external entities.
     */
    public static SAXReader getSaxReader() {
        return SAXReader.createDefault();
    }

    /**
     * The texts of a language sit beside the file, in "&lt;file name without .xml&gt;_&lt;lcid&gt;.properties"
     * (UTF-8), keyed "&lt;Id of the object&gt;.&lt;property&gt;", e.g. "bos_writeoplog.Name=Write the log".
     * Each text found is set as the lcid item of that locale text (an element with a zh_CN child).
     */
    public static void replaceLocaleVars(String fileName, Document document, String lcid) {
        String resName = fileName.substring(0, fileName.lastIndexOf('.')) + "_" + lcid + ".properties";
        Properties texts = new Properties();
        try (InputStream in = LocaleBuildUtils.class.getClassLoader().getResourceAsStream(resName)) {
            if (in == null) {
                return;
            }
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        replace(document.getRootElement(), texts, lcid);
    }

    private static void replace(Element parent, Properties texts, String lcid) {
        for (Element e : parent.elements()) {
            if (e.element(ZH_CN) == null) {
                replace(e, texts, lcid);
                continue;
            }
            String text = texts.getProperty(parent.elementText("Id") + "." + e.getName());
            if (text != null) {
                Element item = e.element(lcid);
                (item != null ? item : e.addElement(lcid)).setText(text);
            }
        }
    }
}
