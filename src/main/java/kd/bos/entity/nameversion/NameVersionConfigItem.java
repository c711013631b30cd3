/*
 * Pairs an entity name with the class named for reading its name versions; NameVersionConfig finds
 * an item by this entity name.
 */
package kd.bos.entity.nameversion;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class NameVersionConfigItem {

    private String entityName;

    private String className;

    /**
     * NameVersionConfig matches this with equals, so the name must match exactly, case included.
     */
    @SimplePropertyAttribute(name = "EntityName")
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * The class whose ORM description reads the entity's versions.
     */
    @SimplePropertyAttribute(name = "ClassName")
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
