package kd.bos.entity.property;

import kd.bos.dataentity.utils.StringUtils;

/**
 * A node of the field tree. Its key and name continue the parent's with a dot, e.g. "customer"
 * under "" stays "customer" and "group" under "customer" gives "customer.group".
 */
public class EntityTreeNode {

    // Keys go down to this many segments: a basedata node one short of it lists only id, number
    // and name below it.
    private static final int LEVEL = 3;
    private final String treeNodeKey;
    private final String treeNodeName;
    private final boolean entry;
    private final boolean baseData;
    private final BasedataTypeEnum basedataTypeEnum;
    private final String baseEntityId;
    private boolean fieldPropAliasEmpty;

    public EntityTreeNode(String key, String name, String parentKey, String parentName, boolean isEntry,
            boolean isBaseData, BasedataTypeEnum basedataTypeEnum, String baseEntityId) {
        this.treeNodeKey = StringUtils.isBlank(parentKey) ? key : parentKey + "." + key;
        this.treeNodeName = StringUtils.isBlank(parentName) ? name : parentName + "." + name;
        this.entry = isEntry;
        this.baseData = isBaseData;
        this.basedataTypeEnum = basedataTypeEnum;
        this.baseEntityId = baseEntityId;
    }

    public String getTreeNodeKey() {
        return treeNodeKey;
    }

    public String getTreeNodeName() {
        return treeNodeName;
    }

    public boolean isEntry() {
        return entry;
    }

    public boolean isBaseData() {
        return baseData;
    }

    public BasedataTypeEnum getBasedataTypeEnum() {
        return basedataTypeEnum;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public int getLevel() {
        return LEVEL;
    }

    public boolean isFieldPropAliasEmpty() {
        return fieldPropAliasEmpty;
    }

    public void setFieldPropAliasEmpty(boolean fieldPropAliasEmpty) {
        this.fieldPropAliasEmpty = fieldPropAliasEmpty;
    }
}
