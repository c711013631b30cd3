package kd.bos.entity.rule;

/**
 * The rule that makes a field must-input while its condition holds.
 */
public class FieldMustInputBR extends AbstractRule {

    private final String fieldKey;
    private final String fieldName;

    public FieldMustInputBR(String fieldKey, String fieldName) {
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }
}
