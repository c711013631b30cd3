/*
 * Holds a rule's id, source, description, enabled flag, ret value and true and false action lists
 * as plain properties. Only setPreCondition does work: it scans the condition text with FIELD and
 * refills depFldSet, which getDepFldSet hands out live. Dependencies are therefore known only
 * after the pre-condition is set, and each later set replaces them.
 */
package kd.bos.entity.rule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A business rule: when its pre-condition holds the true actions run, otherwise the false ones.
 */
public abstract class AbstractRule {

    // A string literal, or a field key (the first segment of a dotted path) that is not a call.
    private static final Pattern FIELD = Pattern.compile("'[^']*'|\"[^\"]*\"|\\b([A-Za-z_]\\w*)(?:\\.\\w+)*\\b(?!\\s*\\()");
    /**
     * Matched after lowercasing, so AND or Null in a condition is never taken for a field.
     */
    private static final Set<String> WORDS = new HashSet<>(
            Arrays.asList("and", "or", "not", "is", "null", "in", "like", "true", "false"));
    /**
     * Final and reused; cleared and refilled by each setPreCondition, so a reference from
     * getDepFldSet sees later changes.
     */
    private final Set<String> depFldSet = new HashSet<>();
    private String id;
    private String source;
    private String description;
    private String preCondition;
    private int ret;
    /**
     * False until setEnabled(true) is called; the action lists below stay null until set and are
     * stored by reference.
     */
    private boolean enabled;
    private List<Map<String, Object>> trueActions;
    private List<Map<String, Object>> falseActions;

    public String getPreCondition() {
        return preCondition;
    }

    /**
     * Also collects the fields the condition names into the dependency field set.
     */
    public void setPreCondition(String preCondition) {
        this.preCondition = preCondition;
        // Clearing first keeps fields of an earlier condition from lingering.
        depFldSet.clear();
        // A null condition is scanned as empty text, leaving the set empty.
        Matcher m = FIELD.matcher(preCondition == null ? "" : preCondition);
        while (m.find()) {
            // Literals match with group 1 null and are skipped. For "a.b > 1 and name = 'x y'" the
            // set becomes {a, name}: a.b yields a, 1 cannot start a key, and and is a keyword.
            // Repeats collapse in the HashSet.
            if (m.group(1) != null && !WORDS.contains(m.group(1).toLowerCase())) {
                depFldSet.add(m.group(1));
            }
        }
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getDepFldSet() {
        return depFldSet;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRET() {
        return ret;
    }

    public void setRET(int ret) {
        this.ret = ret;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<Map<String, Object>> getTrueActions() {
        return trueActions;
    }

    public void setTrueActions(List<Map<String, Object>> trueActions) {
        this.trueActions = trueActions;
    }

    public List<Map<String, Object>> getFalseActions() {
        return falseActions;
    }

    public void setFalseActions(List<Map<String, Object>> falseActions) {
        this.falseActions = falseActions;
    }
}
