package kd.bos.entity.property;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * A multi-select basedata field: a collection whose rows hold a basedata field.
 */
public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField {

    /**
     * The basedata type of the basedata field inside the item type, or null when there is none.
     */
    @Override
    public IDataEntityType getComplexType() {
        if (getItemType() != null) {
            for (IDataEntityProperty prop : getItemType().getProperties()) {
                if (prop instanceof BasedataProp) {
                    return ((BasedataProp) prop).getComplexType();
                }
            }
        }
        return null;
    }

    @Override
    public List<Map<String, Object>> createEntityTreeNodes(EntityTreeNode parentEntityTreeNode, boolean isAllNode) {
        IDataEntityType type = getComplexType();
        return FieldProp.createNode(this, parentEntityTreeNode, isAllNode, true, BasedataTypeEnum.MulBaseData,
                type == null ? null : type.getName());
    }
}
