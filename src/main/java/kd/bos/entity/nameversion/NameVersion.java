package kd.bos.entity.nameversion;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * The name versions of one basedata record: a row of its table with its version entry rows.
 */
public class NameVersion {

    private Long id;

    private List<NameVersionEntry> entryList = new ArrayList<>();

    @SimplePropertyAttribute(name = "Id", alias = "FID", isPrimaryKey = true)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @CollectionPropertyAttribute(name = "EntryList", collectionItemPropertyType = NameVersionEntry.class)
    public List<NameVersionEntry> getEntryList() {
        return entryList;
    }
}
