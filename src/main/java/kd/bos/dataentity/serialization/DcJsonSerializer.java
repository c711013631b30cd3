/*
 * Writes an object as JSON by having DcxmlSerializer build its tree of maps and Jackson write it;
 * reading goes the other way, rebuilding the XML elements from the parsed map and letting the XML
 * reader create the objects. Both directions share one serializer, so the binder and the locale
 * flag apply alike.
 */
package kd.bos.dataentity.serialization;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * The JSON form of DcxmlSerializer's format: the same tree, read by laying it out as XML.
 */
public class DcJsonSerializer {
    private final DcxmlSerializer xml;

    public DcJsonSerializer(DcBinder binder) {
        this.xml = new DcxmlSerializer(binder);
    }

    public void setIsLocaleValueFull(boolean localeValueFull) {
        xml.setIsLocaleValueFull(localeValueFull);
    }

    public String serializeToString(Object obj, Object option) {
        try {
            return SerializationUtils.MAPPER.writeValueAsString(xml.toTree(obj));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public Object deserializeFromString(String json, Object option) {
        return deserializeFromMap(SerializationUtils.fromJsonString(json, Map.class), option);
    }

    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        Document doc = DocumentHelper.createDocument();
        // The map's root must carry the _Type_ key, which becomes the root element name the binder
        // resolves.
        DcxmlSerializer.toElement(doc, map);
        return xml.deserialize(doc, option);
    }
}
