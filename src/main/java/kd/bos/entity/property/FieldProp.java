/*
 * Gives a simple field its single node in the entity field tree. createEntityTreeNodes passes the
 * field to the shared createNode, which builds an EntityTreeNode from the parent's key and name
 * and flattens it into an ordered map of id, name, entry and basedata flags, basedata entity id
 * and alias state.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;

/**
 * A simple field of an entity.
 */
public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

    @Override
    public List<Map<String, Object>> createEntityTreeNodes(EntityTreeNode parentEntityTreeNode, boolean isAllNode) {
        // A plain field is marked as not basedata and has no entity id, but it takes the parent's
        // basedata type.
        return createNode(this, parentEntityTreeNode, isAllNode, false, parentEntityTreeNode.getBasedataTypeEnum(), null);
    }

    /**
     * The one node of a field under its parent, as BasedataProp builds its own; none when only
     * aliased fields are wanted and this one has no alias.
     */
    static List<Map<String, Object>> createNode(DynamicProperty prop, EntityTreeNode parent, boolean isAllNode,
            boolean isBaseData, BasedataTypeEnum basedataType, String baseEntityId) {
        List<Map<String, Object>> cols = new ArrayList<>(1);
        if (!isAllNode && StringUtils.isBlank(prop.getAlias())) {
            return cols;
        }
        // A null display name falls back to the property name; under parent key "customer", a
        // field "price" gets the id "customer.price".
        EntityTreeNode node = new EntityTreeNode(prop.getName(),
                prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString(),
                parent.getTreeNodeKey(), parent.getTreeNodeName(), parent.isEntry(), isBaseData, basedataType,
                baseEntityId);
        // Recorded even when isAllNode is true, so callers can still tell unaliased fields apart.
        node.setFieldPropAliasEmpty(StringUtils.isBlank(prop.getAlias()));
        // A LinkedHashMap keeps the keys in the order they are put, with id first.
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("id", node.getTreeNodeKey());
        col.put("name", node.getTreeNodeName());
        // Copied from the parent, so a field under an entry node is flagged as an entry field.
        col.put("isEntry", node.isEntry());
        col.put("isBaseData", node.isBaseData());
        col.put("basedataType", node.getBasedataTypeEnum());
        col.put("baseEntityId", node.getBaseEntityId());
        col.put("aliasEmpty", node.isFieldPropAliasEmpty());
        cols.add(col);
        return cols;
    }
}
