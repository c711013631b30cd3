package kd.bos.entity.filter;

/**
 * A way of comparing a field in a filter, e.g. id "67", name "等于", operate "=".
 */
public class CompareType {

    private String id;
    private String name;
    private String operate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
}
