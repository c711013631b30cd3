/*
 * Stores one comparison plus a list of OR-ed siblings; or appends a sibling and returns this, so
 * chained calls stay flat on the first filter rather than nesting. DataEntityCacheManager keys
 * cached pk lists by Arrays.toString of filters, so filters that print alike share cached keys.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A condition "property cp value", with the conditions joined to it by OR.
 */
public class QFilter {

    private String property;

    private final String cp;

    private Object value;

    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Property and value can be rewritten after construction, unlike cp. Changing them changes
     * toString and with it any cache key built from it.
     */
    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter or(String property, String cp, Object value) {
        ors.add(new QFilter(property, cp, value));
        return this;
    }

    public List<QFilter> getOrs() {
        return ors;
    }

    @Override
    public String toString() {
        // An Object[] value prints by content: new QFilter("id", "in", new Object[]{1,
        // 2}).or("name", "=", "x") gives "id in [1, 2] or name = x".
        StringBuilder s = new StringBuilder(property).append(' ').append(cp).append(' ')
            .append(value instanceof Object[] ? Arrays.toString((Object[])value) : value);
        for (QFilter or : ors) {
            s.append(" or ").append(or);
        }
        return s.toString();
    }
}
