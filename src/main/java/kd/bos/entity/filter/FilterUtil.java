package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class FilterUtil {

    /**
     * The filters every record chosen for a basedata field passes: when the referenced type has an
     * enable property, only enabled records ("1") qualify.
     */
    public static List<QFilter> buildBaseDataPropertyQFilters(IDataModel model, String entityId, BasedataProp prop,
            String appId, String permItemId, QFilter idFilter) {
        List<QFilter> filters = new ArrayList<>(1);
        IDataEntityType type = prop.getComplexType();
        if (type != null && type.getProperties().get("enable") != null) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        return filters;
    }
}
