package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;

/*
 * The format. An object is an element named after its type (its class's simple name); each of its
 * described properties (OrmUtils) that has a value is a child element named after the property:
 * - a simple value as text (dates as yyyy-MM-dd HH:mm:ss, enums by name, lists of texts comma
 *   separated);
 * - a LocaleString as one child per locale id, <Name><zh_CN>名称</zh_CN><en_US>Name</en_US></Name>:
 *   every id when locale values are full, else only the binder's LCId (writing and reading);
 * - a complex value as the element of its object, <ItemType><EntryType>..</EntryType></ItemType>;
 * - a collection as the elements of its items, in order:
 *   <OpBizRuleTypes><RuleTypes><OpBizRuleType><Id>..</Id>..</OpBizRuleType>..</RuleTypes></OpBizRuleTypes>
 * Elements are typed by the binder; a name it does not know is read as the property's declared type.
 * Unknown properties are skipped. JSON (DcJsonSerializer) is the same tree: an object is
 * {"_Type_": name, property: value, ..}, a LocaleString {lcid: text}, a collection an array.
 * The second argument of the serialize and deserialize calls is not used (callers pass null).
 */
public class DcxmlSerializer {
    static final String TYPE_KEY = "_Type_";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final DcBinder binder;
    private boolean localeValueFull;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public DcxmlSerializer(List<IDataEntityType> types) {
        this(new ListDcxmlBinder(false, types));
    }

    public DcBinder getBinder() {
        return binder;
    }

    public void setIsLocaleValueFull(boolean localeValueFull) {
        this.localeValueFull = localeValueFull;
    }

    public String serializeToString(Object obj, Object option) {
        Document doc = DocumentHelper.createDocument();
        toElement(doc, toTree(obj));
        return doc.asXML();
    }

    public Object deserializeFromString(String xml, Object option) {
        try {
            return deserialize(DocumentHelper.parseText(xml), option);
        } catch (DocumentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Object deserialize(URL url, Object option) {
        try {
            return deserialize(new SAXReader().read(url), option);
        } catch (DocumentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Object deserialize(Document doc, Object option) {
        return read(doc.getRootElement(), null);
    }

    /**
     * The object as a tree of maps (with the type key), lists, locale maps and texts.
     */
    Map<String, Object> toTree(Object obj) {
        IDataEntityType dt = OrmUtils.getDataEntityType(obj.getClass());
        Map<String, Object> node = new LinkedHashMap<>();
        node.put(TYPE_KEY, binder.bindToName(dt));
        for (IDataEntityProperty p : dt.getProperties()) {
            Object v = p.getValue(obj);
            if (v == null) {
                continue;
            }
            if (p instanceof ICollectionProperty) {
                List<Object> items = new ArrayList<>();
                for (Object item : (Collection<?>) v) {
                    if (item != null) {
                        items.add(toTree(item));
                    }
                }
                node.put(p.getName(), items);
            } else if (p instanceof IComplexProperty) {
                node.put(p.getName(), toTree(v));
            } else if (v instanceof LocaleString) {
                Map<String, String> texts = new TreeMap<>();
                for (Map.Entry<String, String> text : ((LocaleString) v).entrySet()) {
                    if (text.getValue() != null && (localeValueFull || text.getKey().equals(binder.getLCId()))) {
                        texts.put(text.getKey(), text.getValue());
                    }
                }
                node.put(p.getName(), texts);
            } else if (toText(v) != null) {
                node.put(p.getName(), toText(v));
            }
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static void toElement(Branch parent, Map<String, Object> node) {
        Element e = parent.addElement((String) node.get(TYPE_KEY));
        for (Map.Entry<String, Object> en : node.entrySet()) {
            Object v = en.getValue();
            if (TYPE_KEY.equals(en.getKey()) || v == null) {
                continue;
            }
            Element c = e.addElement(en.getKey());
            if (v instanceof List) {
                for (Object item : (List<?>) v) {
                    toElement(c, (Map<String, Object>) item);
                }
            } else if (v instanceof Map && ((Map<?, ?>) v).containsKey(TYPE_KEY)) {
                toElement(c, (Map<String, Object>) v);
            } else if (v instanceof Map) {
                for (Map.Entry<?, ?> text : ((Map<?, ?>) v).entrySet()) {
                    if (text.getValue() != null) {
                        c.addElement(text.getKey().toString()).setText(text.getValue().toString());
                    }
                }
            } else {
                c.setText(v.toString());
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    Object read(Element e, IDataEntityType declared) {
        IDataEntityType dt = binder.bindToType(e.getName());
        if (dt == null) {
            dt = declared;
        }
        if (dt == null) {
            throw new IllegalArgumentException("Unknown element: " + e.getName());
        }
        Object obj = dt.createInstance();
        for (Element c : e.elements()) {
            IDataEntityProperty p = dt.getProperties().get(c.getName());
            if (p instanceof ICollectionProperty) {
                List list = (List) p.getValue(obj);
                if (list == null) {
                    list = new ArrayList<>();
                    p.setValue(obj, list);
                }
                for (Element item : c.elements()) {
                    list.add(read(item, ((ICollectionProperty) p).getItemType()));
                }
            } else if (p instanceof IComplexProperty) {
                if (!c.elements().isEmpty()) {
                    p.setValue(obj, read(c.elements().get(0), ((IComplexProperty) p).getComplexType()));
                }
            } else if (p != null && ILocaleString.class.isAssignableFrom(p.getPropertyType())) {
                LocaleString texts = new LocaleString();
                for (Element text : c.elements()) {
                    if (localeValueFull || text.getName().equals(binder.getLCId())) {
                        texts.setItem(text.getName(), text.getText());
                    }
                }
                p.setValue(obj, texts);
            } else if (p != null) {
                Object v = toValue(c.getText(), p.getPropertyType());
                if (v != null) {
                    p.setValue(obj, v);
                }
            }
        }
        return obj;
    }

    private static String toText(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) v);
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof List) {
            return ((List<?>) v).isEmpty() ? null : StringUtils.join(((List<?>) v).toArray(), ",");
        }
        return v instanceof String || v instanceof Number || v instanceof Boolean ? v.toString() : null;
    }

    /**
     * The text as a value of the type, or null for a type that is not read (such as Class).
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object toValue(String s, Class<?> type) {
        if (type == String.class) {
            return s;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(s);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(s);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(s);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(s);
        } else if (type == BigDecimal.class) {
            return new BigDecimal(s);
        } else if (type == Date.class) {
            try {
                return new SimpleDateFormat(DATE_FORMAT).parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        } else if (type == List.class) {
            return new ArrayList<>(Arrays.asList(s.split(",")));
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, s);
        }
        return null;
    }
}
