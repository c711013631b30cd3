package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Binds the names of the types in its list.
 */
public class ListDcxmlBinder extends DcBinder {
    private final Map<String, IDataEntityType> types;

    /**
     * @param ignoreCase whether names match regardless of case
     */
    public ListDcxmlBinder(boolean ignoreCase, List<IDataEntityType> types) {
        this.types = ignoreCase ? new CaseInsensitiveMap<>() : new HashMap<>();
        for (IDataEntityType type : types) {
            this.types.put(type.getName(), type);
        }
    }

    @Override
    public IDataEntityType bindToType(String name) {
        return types.get(name);
    }
}
