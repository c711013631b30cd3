package kd.bos.orm.query.fulltext;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * A full-text index of an entity over the named fields, comma separated.
 */
public class FullTextIndex {
    private String fieldName;

    @SimplePropertyAttribute(name = "FieldName")
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
