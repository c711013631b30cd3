/*
 * Describes a business rule type as a bean whose annotated getters map each property for the ORM.
 * srcApp and srcType carry no annotation, so they stay out of that mapping. copy duplicates every
 * field and gives the name and description fresh LocaleString objects, so per-locale changes to
 * the copy do not reach this type.
 */
package kd.bos.entity.operate.bizrule;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.operate.OpDefinitionSource;

/**
 * A rule type that an operation can run. Range 1 or 2 applies it to the apps in appliedAppNumbers,
 * range 3 to the entity in appliedEntityNumber.
 */
public class OpBizRuleType {
    private String id;
    private LocaleString name;
    private LocaleString desc;
    private String settingFormId;
    private String runClass;
    /**
     * A primitive int, so a type read without a range keeps zero, which is none of 1, 2 or 3.
     */
    private int appliedRange;
    private String appliedAppNumbers;
    private String appliedEntityNumber;
    private String opWhiteList;
    private String opBlackList;
    /**
     * A primitive boolean, false unless set.
     */
    private boolean designForbid;
    private String srcApp;
    /**
     * Stays null until a loader sets it, since it is not mapped by attribute.
     */
    private OpDefinitionSource srcType;

    @SimplePropertyAttribute
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute
    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    @SimplePropertyAttribute
    public LocaleString getDesc() {
        return desc;
    }

    public void setDesc(LocaleString desc) {
        this.desc = desc;
    }

    @SimplePropertyAttribute
    public String getSettingFormId() {
        return settingFormId;
    }

    public void setSettingFormId(String settingFormId) {
        this.settingFormId = settingFormId;
    }

    @SimplePropertyAttribute
    public String getRunClass() {
        return runClass;
    }

    public void setRunClass(String runClass) {
        this.runClass = runClass;
    }

    @SimplePropertyAttribute
    public int getAppliedRange() {
        return appliedRange;
    }

    public void setAppliedRange(int appliedRange) {
        this.appliedRange = appliedRange;
    }

    @SimplePropertyAttribute
    public String getAppliedAppNumbers() {
        return appliedAppNumbers;
    }

    public void setAppliedAppNumbers(String appliedAppNumbers) {
        this.appliedAppNumbers = appliedAppNumbers;
    }

    @SimplePropertyAttribute
    public String getAppliedEntityNumber() {
        return appliedEntityNumber;
    }

    public void setAppliedEntityNumber(String appliedEntityNumber) {
        this.appliedEntityNumber = appliedEntityNumber;
    }

    @SimplePropertyAttribute
    public String getOpWhiteList() {
        return opWhiteList;
    }

    public void setOpWhiteList(String opWhiteList) {
        this.opWhiteList = opWhiteList;
    }

    @SimplePropertyAttribute
    public String getOpBlackList() {
        return opBlackList;
    }

    public void setOpBlackList(String opBlackList) {
        this.opBlackList = opBlackList;
    }

    @SimplePropertyAttribute
    public boolean isDesignForbid() {
        return designForbid;
    }

    public void setDesignForbid(boolean designForbid) {
        this.designForbid = designForbid;
    }

    /**
     * The package or app the type was read from; set by the loader.
     */
    public String getSrcApp() {
        return srcApp;
    }

    public void setSrcApp(String srcApp) {
        this.srcApp = srcApp;
    }

    public OpDefinitionSource getSrcType() {
        return srcType;
    }

    public void setSrcType(OpDefinitionSource srcType) {
        this.srcType = srcType;
    }

    /**
     * A copy with its own texts, so locale overlays on it leave this type unchanged.
     */
    public OpBizRuleType copy() {
        // Fields are copied one by one, so a field added to this class must also be added here or
        // copies lose it.
        OpBizRuleType type = new OpBizRuleType();
        // Strings are immutable, so sharing them between the two types is enough.
        type.id = id;
        // Only the texts get new objects, since they are the ones a locale overlay changes.
        type.name = copy(name);
        type.desc = copy(desc);
        type.settingFormId = settingFormId;
        type.runClass = runClass;
        type.appliedRange = appliedRange;
        type.appliedAppNumbers = appliedAppNumbers;
        type.appliedEntityNumber = appliedEntityNumber;
        type.opWhiteList = opWhiteList;
        type.opBlackList = opBlackList;
        type.designForbid = designForbid;
        type.srcApp = srcApp;
        // The enum constant is shared, which is fine for an enum.
        type.srcType = srcType;
        return type;
    }

    /**
     * A null text stays null in the copy instead of becoming an empty LocaleString.
     */
    private static LocaleString copy(LocaleString text) {
        if (text == null) {
            return null;
        }
        LocaleString copy = new LocaleString();
        // putAll copies the entries into the new object; later puts on either side do not show in
        // the other.
        copy.putAll(text);
        return copy;
    }
}
