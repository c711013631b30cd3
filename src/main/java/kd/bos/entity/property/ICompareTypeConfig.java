package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.CompareTypeConfig;
import kd.bos.entity.filter.CompareType;

/**
 * A field offering filter compare types: the groups it draws them from and its default ones.
 */
public interface ICompareTypeConfig {

    CompareTypeConfig getCompareTypeConfig();

    void setCompareTypeConfig(CompareTypeConfig compareTypeConfig);

    String getFilterControlType();

    void setFilterControlType(String filterControlType);

    String getCompareGroupID();

    void setCompareGroupID(String compareGroupID);

    String getDefaultCompareTypeId();

    void setDefaultCompareTypeId(String defaultCompareTypeId);

    String getDefaultMultiCompareTypeId();

    void setDefaultMultiCompareTypeId(String defaultMultiCompareTypeId);

    List<CompareType> getCompareTypes();
}
