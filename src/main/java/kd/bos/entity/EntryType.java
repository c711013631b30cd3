package kd.bos.entity;

/**
 * The type of an entry's rows.
 */
public class EntryType extends EntityType {
    private boolean refParentProperty;

    /**
     * True when a field of the entry refers to a property of the main entity.
     */
    public boolean isRefParentProperty() {
        return refParentProperty;
    }

    public void setRefParentProperty(boolean refParentProperty) {
        this.refParentProperty = refParentProperty;
    }
}
