/*
 * Holds a list of rule types with a cache timestamp and the set of languages whose texts have been
 * filled in. isCacheOverTime applies an eight-hour expiry with a single ten-minute grace
 * extension, which OpBizRuleTypeLoader uses to decide when to rebuild its caches. filterRuleTypes
 * picks the types that apply to an app, entity and operation through comma-separated allow and
 * deny lists. copy() copies each item through its own copy() and keeps the same time, languages
 * and expiry flag.
 */
package kd.bos.entity.operate.bizrule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class OpBizRuleTypes {
    private List<OpBizRuleType> ruleTypes;

    private Date cacheTime;

    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 milliseconds.
     */
    private static final long CACHE_OVERTIME = 8 * 60 * 60 * 1000l;

    /**
     * Language codes as given by Lang.toString(), kept free of duplicates by setLoaded.
     */
    private List<String> loadedLangs;

    public OpBizRuleTypes () {
        ruleTypes = new ArrayList<OpBizRuleType>();
        cacheTime = new Date();
        loadedLangs = new ArrayList<String>(3);
    }
    /**
     * Keeps the given list itself rather than a copy, so later changes through either reference
     * are shared.
     */
    public OpBizRuleTypes (List<OpBizRuleType> ruleTypes, Date cacheTime) {
        this.ruleTypes = ruleTypes;
        this.cacheTime = cacheTime;
        loadedLangs = new ArrayList<String>(3);
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = OpBizRuleType.class)
    public List<OpBizRuleType> getRuleTypes() {
        return ruleTypes;
    }

    public void setRuleTypes(List<OpBizRuleType> ruleTypes) {
        this.ruleTypes = ruleTypes;
    }

    @SimplePropertyAttribute
    public Date getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(Date cacheTime) {
        this.cacheTime = cacheTime;
    }

    /**
     * Records whether the grace extension has been used; copy() carries it over.
     */
    private AtomicBoolean extendExpired = new AtomicBoolean(false);

    public boolean isCacheOverTime() {
        final Date currTime = new Date();
        if (cacheTime == null) {
            cacheTime = new Date();
        }
        boolean result=false;
        Function<Date, Boolean> comparetor = new Function<Date, Boolean>() {
            @Override
            public Boolean apply(Date cacheTime) {
                return currTime.getTime()-cacheTime.getTime()> (CACHE_OVERTIME );
            }
        };
        // Example: cacheTime T, now T+8h01m: the first call moves cacheTime to T+10m and returns
        // true; a call at T+8h05m then sees 7h55m elapsed and returns false; past T+8h10m every
        // call returns true with no further extension.
        if(comparetor.apply(cacheTime)){
            if(extendExpired.compareAndSet(false, true)){
                cacheTime=new Date(cacheTime.getTime()+600*1000);
                result=true;
            }else{
                result=comparetor.apply(cacheTime);
            }
        }
        return result;
    }

    public List<OpBizRuleType> filterRuleTypes(String appNumber, String entityNumber, String opType) {
        if (ruleTypes == null) {
            return new ArrayList<OpBizRuleType>(0);
        }
        ArrayList<OpBizRuleType> list = new ArrayList<OpBizRuleType>(ruleTypes.size());
        for(OpBizRuleType ruleType : ruleTypes) {
            boolean isMyDish = true;
            // Ranges 1 and 2 match on app numbers, range 3 on entity number; any other range
            // passes this step.
            switch (ruleType.getAppliedRange()) {
                case 1:
                case 2:
                    isMyDish = isMyDish && isMyDish(ruleType.getAppliedAppNumbers(), appNumber);
                    break;
                case 3:
                    isMyDish = isMyDish && isMyDish(ruleType.getAppliedEntityNumber(), entityNumber);
                    break;
                default:
                    break;
            }
            // A blank opType skips the operation checks; a blank white list admits every
            // operation, and the black list is consulted only when non-blank. Example: white
            // "save,submit", black "submit": opType "SAVE" passes, "submit" fails.
            if (StringUtils.isNotBlank(opType)) {
                isMyDish = isMyDish && isMyDish(ruleType.getOpWhiteList(), opType);
                if (StringUtils.isNotBlank(ruleType.getOpBlackList())) {
                    isMyDish = isMyDish && !isMyDish(ruleType.getOpBlackList(), opType);
                }
            }
            if (isMyDish){
                list.add(ruleType);
            }
        }
        return list;
    }

    private boolean isMyDish(String me, String dish) {
        // A blank list or blank value counts as a match; otherwise one comma-separated entry must
        // equal the value ignoring case, without trimming.
        if (StringUtils.isBlank(me)) {
            return true;
        }
        if (StringUtils.isBlank(dish)) {
            return true;
        }
        String[] numbers = me.split(",");
        for (String number : numbers) {
            if (StringUtils.equalsIgnoreCase(number, dish)) {
                return true;
            }
        }
        return false;
    }

    public OpBizRuleTypes copy() {
        OpBizRuleTypes types = new OpBizRuleTypes();
        for (OpBizRuleType it : this.ruleTypes) {
            types.getRuleTypes().add(it.copy());
        }
        types.loadedLangs.addAll(this.loadedLangs);
        types.cacheTime = this.cacheTime;
        types.extendExpired.set(this.extendExpired.get());
        return types;
    }

    public boolean isLoaded(Lang lang) {
        // A null language counts as loaded, so callers skip filling for it, and setLoaded ignores
        // null.
        if (lang == null) {
            return true;
        }
        return this.loadedLangs.contains(lang.toString());
    }

    public void setLoaded(Lang lang) {
        if (lang == null) {
            return;
        }
        if (!this.loadedLangs.contains(lang.toString())) {
            this.loadedLangs.add(lang.toString());
        }
    }
}
