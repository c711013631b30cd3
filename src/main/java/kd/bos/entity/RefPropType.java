package kd.bos.entity;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * A reference of an entity to another: the referenced entity's number and the names of the
 * properties used, comma separated.
 */
public class RefPropType {
    private String id;
    private String props;

    public RefPropType() {
    }

    public RefPropType(String id, String props) {
        this.id = id;
        this.props = props;
    }

    @SimplePropertyAttribute(name = "Id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute(name = "Props")
    public String getProps() {
        return props;
    }

    public void setProps(String props) {
        this.props = props;
    }
}
