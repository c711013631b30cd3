package kd.bos.entity;

/**
 * The kinds of runtime metadata cached per entity; each gives the last segment of a cache key.
 */
public enum RuntimeMetaType {
    Entity, TableDefine, LinkSet, CtLinkSet, Operate, App, PermissionControlType, PermissionItems,
    NetCtrlOperate, PrincipalRelation, BizAppNumber, BaseDataFieldFilter, lockFields;

    public String getValue() {
        return name().toLowerCase();
    }
}
