package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;

public class BaseDataUtils {

    /**
     * The organisations a basedata field is used under: the value of its org field in the model,
     * as an id. A field without an org field, or an empty one, gives none.
     */
    public static List<Long> getParamUseOrgId(IDataModel model, BasedataProp prop) {
        List<Long> orgIds = new ArrayList<>(1);
        Object org = StringUtils.isBlank(prop.getOrgProp()) ? null : model.getValue(prop.getOrgProp());
        if (org instanceof DynamicObject) {
            org = ((DynamicObject) org).getPkValue();
        }
        if (org != null) {
            orgIds.add(Long.valueOf(org.toString()));
        }
        return orgIds;
    }
}
