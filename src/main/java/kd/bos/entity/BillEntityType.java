package kd.bos.entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.fulltext.FullTextIndex;

/**
 * A bill: a main entity numbered by its bill number property.
 */
public class BillEntityType extends MainEntityType {
    private String billNo;

    @SimplePropertyAttribute
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * The fields of the full-text index in use, else the bill number.
     */
    public Set<String> getFullIndexFields() {
        Set<String> set = new HashSet<>();
        FullTextIndex index = getFullTextIndex(getFullTextIndexes());
        if (index != null && StringUtils.isNotBlank(index.getFieldName())) {
            set.addAll(Arrays.asList(index.getFieldName().split(",")));
        } else if (StringUtils.isNotBlank(billNo)) {
            set.add(billNo);
        }
        return set;
    }
}
