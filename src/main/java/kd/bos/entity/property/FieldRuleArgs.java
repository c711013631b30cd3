package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * What a field's rules are built for: the property that triggers them and the source they come from.
 */
public class FieldRuleArgs {

    private final IDataEntityProperty triggerProperty;
    private final String source;

    public FieldRuleArgs(IDataEntityProperty triggerProperty, String source) {
        this.triggerProperty = triggerProperty;
        this.source = source;
    }

    public IDataEntityProperty getTriggerProperty() {
        return triggerProperty;
    }

    public String getSource() {
        return source;
    }
}
