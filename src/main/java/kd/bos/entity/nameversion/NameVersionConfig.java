package kd.bos.entity.nameversion;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;

/**
 * The entities whose name versions are read through a configured class (NameVersionConfig*.xml).
 */
public class NameVersionConfig {

    List<NameVersionConfigItem> items = new ArrayList<>();

    @CollectionPropertyAttribute(name = "Items", collectionItemPropertyType = NameVersionConfigItem.class)
    public List<NameVersionConfigItem> getItems() {
        return items;
    }

    public void addItems(List<NameVersionConfigItem> items) {
        this.items.addAll(items);
    }

    /**
     * The item of the entity, or null when it is not configured.
     */
    public NameVersionConfigItem getItems(String entityName) {
        for (NameVersionConfigItem item : items) {
            if (entityName != null && entityName.equals(item.getEntityName())) {
                return item;
            }
        }
        return null;
    }
}
