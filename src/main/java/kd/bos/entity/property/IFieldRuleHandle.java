package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.rule.AbstractRule;

/**
 * A field that contributes business rules, such as a conditional must-input rule.
 */
public interface IFieldRuleHandle {

    String getMustInputCondition();

    void setMustInputCondition(String mustInputCondition);

    List<AbstractRule> getFieldRules(FieldRuleArgs args);
}
