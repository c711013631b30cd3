/*
 * Builds the catalogue of operation business-rule types by merging declarations from per-package
 * classpath XML files with enabled extension services stored in the metadata database. It also
 * loads a per-account map from operation-task key to class name. Each XML resource is parsed once
 * in Simplified Chinese into allOriAppOpRuleTypes, handed out only as copies, and then localized
 * for the session language by overlaying the same file parsed in that language. load() keeps the
 * XML result in cacheOpBizRuleTypes and the database result in a local memory cache, rebuilds each
 * once OpBizRuleTypes.isCacheOverTime reports expiry, and returns a freshly merged list on every
 * call. resetCache clears those two caches and the task map, but not the per-resource XML cache.
 */
package kd.bos.entity.operate.bizrule;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.config.EnvConfigurationUtil;
import kd.bos.consts.BOSExtPackage;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.OpDefinitionSource;
import kd.bos.entity.pureplatform.PurePlatformBlackList;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.utils.LocalMemroyCacheUtil;
import kd.bos.utils.LocaleBuildUtils;
import kd.sdk.annotation.SdkPublic;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

@SdkPublic
public class OpBizRuleTypeLoader {

    private static final Log LOG = LogFactory.getLog(OpBizRuleTypeLoader.class);

    private static final String DM_NAME = "DM_Name_";

    private static final String DM_DESC = "DM_Desc_";

    private static final String OPBIZRULE_TYPE = "OpBizRuleType";

    private static final Object taskLock = new Object();

    private static final String OPBIZ_RREFIX = "OpBizRule_";

    private static final String OPBIZ_ENDSUFFIX = ".xml";

    private static final String EXT_OP_RULE_TYPES_FROM_DB = "extOpRuleTypesFromDB";

    /**
     * Entity types handed to DcxmlSerializer in get() so it can map the XML root and its items
     * onto OpBizRuleTypes and OpBizRuleType.
     */
    private static List<IDataEntityType> dts = new ArrayList<IDataEntityType>();
    static {
        dts.add(OrmUtils.getDataEntityType(OpBizRuleTypes.class));
        dts.add(OrmUtils.getDataEntityType(OpBizRuleType.class));
    }

    /**
     * Task maps keyed by the account id from CacheKeyUtil; filled lazily by loadOperationTask and
     * emptied only by resetCache.
     */
    private static Map<String, Map<String, String>> cacheOpTasks = new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * XML-declared types, localized for every language load() has been called with so far; read
     * and replaced only under the class lock through the synchronized load and resetCache.
     */
    private static OpBizRuleTypes cacheOpBizRuleTypes = null;

    /**
     * After this call, the next load() re-reads and re-localizes the XML and re-queries the
     * database, and the next loadOperationTask re-queries per account; parsed files in
     * allOriAppOpRuleTypes stay cached.
     */
    public static synchronized void resetCache() {
        cacheOpBizRuleTypes = null;
        cacheOpTasks.clear();

        LocalMemroyCacheUtil.clear(EXT_OP_RULE_TYPES_FROM_DB);
    }

    public static synchronized OpBizRuleTypes load() {
        // isCacheOverTime changes state: the first time it sees expiry it pushes the cache time
        // forward and returns true, so the reload happens on that very call.
        if (cacheOpBizRuleTypes == null || cacheOpBizRuleTypes.isCacheOverTime()) {
            // 加载基础的xml声明
            cacheOpBizRuleTypes = loadFromXml();
        }
        // 必须设定session中语言
        if (!cacheOpBizRuleTypes.isLoaded(Lang.get())) {
            // Languages accumulate in the one cached object, so after calls in zh_CN and en_US
            // both sets of texts are in it and neither is filled again until the cache expires.
            fillLoacle(cacheOpBizRuleTypes, Lang.get());
        }
        // 合并xml定义与db定义
        OpBizRuleTypes opBizRuleTypes = new OpBizRuleTypes();
        opBizRuleTypes.getRuleTypes().addAll(cacheOpBizRuleTypes.getRuleTypes());
        opBizRuleTypes.getRuleTypes().addAll(loadEXTFromDB().getRuleTypes());

        if (EnvConfigurationUtil.isPurePlatform()) {
            // 按黑名单过滤
            for (int i = opBizRuleTypes.getRuleTypes().size() - 1; i >= 0; i--) {
                OpBizRuleType opBizRuleType = opBizRuleTypes.getRuleTypes().get(i);
                if (PurePlatformBlackList.getOpBizRuleBlackList().contains(opBizRuleType.getId())) {
                    opBizRuleTypes.getRuleTypes().remove(i);
                }
            }
        }

        return opBizRuleTypes;
    }

    private static final String SQL_EXT_OPSERVICE = "select a.fid, a.fnumber, a.fapplicationrange, a.fformid, a.fisv, a.fclass, a.fopwhitelist, a.fopblacklist, a.fisdesign, b.fname, b.fdesc, d.fnumber as appnumber, B.FLocaleId"
            + " from t_dm_opservice a"
            + " left join t_dm_opservice_L b on B.FId=A.FId"
            + " LEFT JOIN t_dm_opserviceapp c ON c.FId=A.FId"
            + " LEFT JOIN t_meta_bizapp d ON d.FId=c.FBasedataId "
            + " where a.fenable = ?";
    //看更新时间才更新，不要每次都去获取新的
    private static OpBizRuleTypes loadEXTFromDB() {
        // Same expiry rule as the XML cache; an entry just reported as over time is rebuilt below
        // and replaces the cached one.
        OpBizRuleTypes opBizRuleTypes = LocalMemroyCacheUtil.get(EXT_OP_RULE_TYPES_FROM_DB);
        if (null != opBizRuleTypes && !opBizRuleTypes.isCacheOverTime()) {
            //未过期
            return opBizRuleTypes;
        }
        final SqlParameter enable = new SqlParameter(Types.CHAR, "1");
        SqlParameter[] parameters = new SqlParameter[] {enable};
        List<OpBizRuleType> opBizRuleTypeList = new ArrayList<OpBizRuleType>();
        // If the query fails, the error is logged and an empty result is returned uncached, so the
        // next call queries again.
        try{
            opBizRuleTypeList = DB.query(DBRoute.meta, SQL_EXT_OPSERVICE, parameters, new ResultSetHandler<List<OpBizRuleType>>() {
                @Override
                public List<OpBizRuleType> handle(ResultSet rs) throws Exception {
                    // The joins yield one row per service per localized text row per linked app,
                    // so rows are grouped by fid; the first row of a service builds it and later
                    // rows only add app numbers and locale texts.
                    Map<String, OpBizRuleType> map = new HashMap<>(32);
                    String lang;
                    while (rs.next()) {
                        String fid = rs.getString("fid");
                        lang = rs.getString("FLocaleId");
                        if (!map.containsKey(fid)) {
                            OpBizRuleType opBizRuleType = new OpBizRuleType();
                            opBizRuleType.setId(rs.getString("fnumber"));
                            opBizRuleType.setSettingFormId(rs.getString("fformid"));
                            opBizRuleType.setRunClass(rs.getString("fclass"));
                            String fname = rs.getString("fname");
                            LocaleString name = new LocaleString(lang, fname);
                            opBizRuleType.setName(name);
                            String fdesc = rs.getString("fdesc");
                            LocaleString desc = new LocaleString(lang, fdesc);
                            opBizRuleType.setDesc(desc);
                            opBizRuleType.setAppliedRange(rs.getInt("fapplicationrange"));
                            //多应用，需要判断，后续拼接
                            opBizRuleType.setAppliedAppNumbers(rs.getString("appnumber"));
                            opBizRuleType.setOpWhiteList(rs.getString("fopwhitelist"));
                            opBizRuleType.setOpBlackList(rs.getString("fopblacklist"));
                            // fisdesign true means the service may be used in design, so the
                            // forbid flag is its negation; a NULL column reads as false through
                            // getBoolean and therefore forbids.
                            opBizRuleType.setDesignForbid(!rs.getBoolean("fisdesign"));
                            // Source app takes the first row's app number only, before later rows
                            // append more numbers.
                            opBizRuleType.setSrcApp(opBizRuleType.getAppliedAppNumbers());
                            opBizRuleType.setSrcType(OpDefinitionSource.DM_EXT);

                            map.put(fid,opBizRuleType);
                        }else {
                            OpBizRuleType opBizRuleType = map.get(fid);
                            int fapplicationrange = rs.getInt("fapplicationrange");
                            switch (fapplicationrange){
                                // Example: a range-1 service linked to apps "fi" and "gl" comes
                                // back as two rows and ends with "fi,gl", which load(String[])
                                // later splits on commas.
                                case 1:
                                    // 1)	适用于指定应用，则需保存参与该服务校验的应用标识list
                                    String appNumbers = opBizRuleType.getAppliedAppNumbers() + "," + rs.getString("appnumber");
                                    opBizRuleType.setAppliedAppNumbers(appNumbers);
                                    break;
                                case 2:
                                    // 2)	适用于当前应用，，无需维护应用标识，在应用下的其他菜单中维护应用
                                    // 3)	适用于所有服务，无需维护应用标识
                                    break;
                                default:
                            }

                            String fname = rs.getString("fname");
                            LocaleString name = opBizRuleType.getName();
                            if (name == null){
                                name = new LocaleString();
                                opBizRuleType.setName(name);
                            }
                            // Each further locale row adds that language's text; a second row in
                            // the same language overwrites the earlier text.
                            name.put(lang,fname);
                            String fdesc = rs.getString("fdesc");
                            LocaleString desc = opBizRuleType.getDesc();
                            if (desc == null){
                                desc = new LocaleString();
                                opBizRuleType.setDesc(desc);
                            }
                            desc.put(lang,fdesc);
                        }
                    }
                    // Order follows HashMap iteration, not the order of the query rows.
                    List<OpBizRuleType> list = new ArrayList<>(map.size());
                    list.addAll(map.values());
                    return list;
                }
            });
        }catch (Exception e){
            LOG.error("OpBizRuleType loadEXTFromDB error:", e);
            return new OpBizRuleTypes();
        }

        // Only a successful query reaches the cache; the new holder's cacheTime starts its
        // eight-hour expiry window.
        opBizRuleTypes = new OpBizRuleTypes();
        opBizRuleTypes.getRuleTypes().addAll(opBizRuleTypeList);
        LocalMemroyCacheUtil.put(EXT_OP_RULE_TYPES_FROM_DB,opBizRuleTypes);
        return opBizRuleTypes;
    }

    /**
     * Filters load() by application: types with no app numbers always stay, others stay only if
     * one of their comma-separated numbers equals an entry of appNumbers. Example: for {"fi"},
     * "gl,fi" stays, "hr" is removed and null stays.
     */
    public static OpBizRuleTypes load(String[] appNumbers) {
        OpBizRuleTypes types = load();
        // 移除不是当前应用的业务规则声明
        types.getRuleTypes().removeIf(type -> type.getAppliedAppNumbers() != null && !isAppNumber(appNumbers, type.getAppliedAppNumbers().split(",")));
        return types;
    }

    /**
     * Double-checked locking: the unlocked read serves accounts already cached without contention,
     * and the second read inside taskLock keeps two threads from querying for the same account.
     */
    public static Map<String, String> loadOperationTask() {
        String dbid = CacheKeyUtil.getAcctId();
        Map<String, String> tasks = cacheOpTasks.get(dbid);
        if (tasks == null) {
            synchronized (taskLock) {
                tasks = cacheOpTasks.get(dbid);
                if (tasks != null) {
                    return tasks;
                } else {
                    SqlParameter[] sqlParas = new SqlParameter[] {};
                    // TOP 10 caps the map at ten rows; a repeated FKEY keeps the class from the
                    // last row read.
                    tasks = DB.query(DBRoute.meta, "select TOP 10 FKEY, FCLASS from T_BAS_OperationTaskDef", sqlParas, new ResultSetHandler<Map<String, String>>() {
                        @Override
                        public Map<String, String> handle(java.sql.ResultSet rs) throws Exception {
                            Map<String, String> map = new HashMap<String, String>(16);
                            while (rs.next()) {
                                String key = rs.getString("FKEY");
                                String className = rs.getString("FCLASS");
                                map.put(key, className);
                            }
                            return map;
                        }
                    });
                    cacheOpTasks.put(dbid, tasks);
                }
            }
        }
        return tasks;
    }

    /**
     * Parses one XML resource with the binder set to lang, after LocaleBuildUtils substitutes
     * locale variables in the document; a null URL gives an empty result and any failure is
     * rethrown unchecked.
     */
    private static OpBizRuleTypes get(String fileName, java.net.URL xmlUrl, Lang lang) {
        DcxmlSerializer ser = new DcxmlSerializer(dts);
        ser.getBinder().setLCId(lang.toString());
        OpBizRuleTypes types = new OpBizRuleTypes();
        if (xmlUrl != null) {
            try {
                SAXReader reader = LocaleBuildUtils.getSaxReader();
                Document document = reader.read(xmlUrl);
                LocaleBuildUtils.replaceLocaleVars(fileName, document, lang.toString());
                OpBizRuleTypes t = (OpBizRuleTypes)ser.deserialize(document, null);
                // Only the rule items are carried into a new holder, so the result's cacheTime and
                // loaded languages start fresh.
                types.getRuleTypes().addAll(t.getRuleTypes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return types;
    }

    /**
     * The result is marked zh_CN by loadFromXmlOri and then localized for the session language;
     * fillLoacle returns at once when that language is also zh_CN.
     */
    private static synchronized OpBizRuleTypes loadFromXml() {
        OpBizRuleTypes types = loadFromXmlOri();
        fillLoacle(types, Lang.get());
        return types;
    }

    /**
     * Overlays texts for lang onto types in place and marks lang as loaded, so a second call for
     * the same language returns immediately.
     */
    private static void fillLoacle(OpBizRuleTypes types, Lang lang) {
        if (types.isLoaded(lang)) {
            return;
        }

        String currentLang = lang.toString();
        // Indexed by id so each package's localized items find their base type; an id declared by
        // two packages maps to the later one.
        Map<String, OpBizRuleType> dict = new HashMap<String, OpBizRuleType>(10);
        for (OpBizRuleType it : types.getRuleTypes()) {
            dict.put(it.getId(), it);
        }

        for (String cloudNumber : BOSExtPackage.getExtPackageNumbers()) {
            // Re-parses each package file without the per-resource cache, since that cache holds
            // only zh_CN parses.
            OpBizRuleTypes locale = loadFromXmlOri(cloudNumber, lang);

            if (locale == null || locale.getRuleTypes().isEmpty()) {
                continue;
            }

            for (OpBizRuleType rule : locale.getRuleTypes()) {
                OpBizRuleType target = dict.get(rule.getId());
                if (target == null) {
                    continue;
                }
                // Blank texts are skipped so a missing translation leaves the text already
                // present.
                if (rule.getName() != null && StringUtils.isNotBlank(rule.getName().getItem(currentLang))) {
                    target.getName().setItem(currentLang, rule.getName().getItem(currentLang));
                }
                if (rule.getDesc() != null && StringUtils.isNotBlank(rule.getDesc().getItem(currentLang))) {
                    target.getDesc().setItem(currentLang, rule.getDesc().getItem(currentLang));
                }
            }
        }

        // The property defaults to "true", so this fallback runs only when it is set to another
        // value; it then replaces texts still equal to the zh_CN text with ResManager entries
        // keyed DM_Name_ or DM_Desc_ plus the type id.
        if (!Boolean.parseBoolean(System.getProperty("sys.domainmodel.oldlocale.disable", "true"))) {
            for (OpBizRuleType type : types.getRuleTypes()) {
                LocaleString name = type.getName();
                if (name != null && StringUtils.equals(name.getItem(currentLang), name.getItem(Lang.zh_CN.toString()))) {
                    LocaleString res_name = ResManager.getLocaleString(" ", DM_NAME + type.getId(), OPBIZRULE_TYPE);
                    if (StringUtils.isNotBlank(res_name.getItem(currentLang))) {
                        type.getName().setItem(currentLang, res_name.getItem(currentLang));
                    }
                }

                LocaleString desc = type.getDesc();
                if (desc != null && StringUtils.equals(desc.get(currentLang), desc.getItem(Lang.zh_CN.toString()))) {
                    LocaleString res_Desc = ResManager.getLocaleString(" ", DM_DESC + type.getId(), OPBIZRULE_TYPE);
                    if (StringUtils.isNotBlank(res_Desc.getItem(currentLang))) {
                        type.getDesc().setItem(currentLang, res_Desc.getItem(currentLang));
                    }
                }
            }
        }

        types.setLoaded(lang);
    }

    /**
     * Parsed zh_CN content per resource name; entries are handed out only as copies, so
     * localization by callers never alters them.
     */
    private static Map<String, OpBizRuleTypes> allOriAppOpRuleTypes = new ConcurrentHashMap<String, OpBizRuleTypes>(20);

    public static OpBizRuleTypes loadFromXmlOri() {
        OpBizRuleTypes opBizRuleTypes = new OpBizRuleTypes();
        List<String> notExistCloudNumbers = new ArrayList<String>(200);
        List<String> existCloudNumbers = new ArrayList<String>(100);
        List<String> typeNames = new ArrayList<String>(10);
        for (String cloudNumber : BOSExtPackage.getExtPackageNumbers()) {
            // Example: package "BOS" looks for resource "OpBizRule_bos.xml" through the class
            // loader of OpBizRuleTypes.
            String resName = OPBIZ_RREFIX + cloudNumber.toLowerCase() + OPBIZ_ENDSUFFIX;
            OpBizRuleTypes targetData = allOriAppOpRuleTypes.get(resName);
            if (targetData != null) {
                targetData = targetData.copy();
            } else {
                // A missing resource is not cached, so it is looked up again on every call.
                java.net.URL url = OpBizRuleTypes.class.getClassLoader().getResource(resName);
                if (url != null) {
                    targetData = get(resName, url, Lang.zh_CN);
                    for (OpBizRuleType it : targetData.getRuleTypes()) {
                        // Source fields are set before caching so every later copy carries them.
                        it.setSrcType(OpDefinitionSource.XML);
                        it.setSrcApp(cloudNumber);
                    }
                    targetData.setLoaded(Lang.zh_CN);
                    allOriAppOpRuleTypes.put(resName, targetData);
                    targetData = targetData.copy();
                }
            }
            if (targetData != null) {
                opBizRuleTypes.getRuleTypes().addAll(targetData.getRuleTypes());
                typeNames.clear();
                for (OpBizRuleType ruleType : targetData.getRuleTypes()) {
                    typeNames.add(ruleType.getId());
                }
                // Each package with a file adds an entry such as "bos:[a,b]" listing its type ids
                // to the summary log line.
                existCloudNumbers.add(String.format("%s:[%s]", cloudNumber, StringUtils.join(typeNames.toArray(), ",")));
            } else {
                notExistCloudNumbers.add(cloudNumber);
            }
        }
        LOG.info(String.format("操作服务读取完毕: [%s]; 无操作服务的应用: [%s]", StringUtils.join(existCloudNumbers.toArray(), ","), StringUtils.join(notExistCloudNumbers.toArray(), ",")));
        opBizRuleTypes.setLoaded(Lang.zh_CN);
        return opBizRuleTypes;
    }

    /**
     * Uncached parse of one package file in the given language, used by fillLoacle; a missing
     * resource yields an empty holder.
     */
    private static OpBizRuleTypes loadFromXmlOri(String cloudNumber, Lang lang) {
        OpBizRuleTypes opBizRuleTypes = new OpBizRuleTypes();
        String resName = OPBIZ_RREFIX + cloudNumber.toLowerCase() + OPBIZ_ENDSUFFIX;
        java.net.URL url = OpBizRuleTypes.class.getClassLoader().getResource(resName);
        if (url != null) {
            opBizRuleTypes = get(resName, url, lang);
        }
        return opBizRuleTypes;
    }

    // 判断当前应用是否为需要的应用
    private static boolean isAppNumber(String[] appNumbers, String[] currentAppNumbers) {
        // Exact, case-sensitive match with no trimming, so " gl" from "fi, gl" does not match
        // "gl"; returns true at the first equal pair and false when either array is empty.
        for (String appNumber : appNumbers) {
            for (String currentAppNumber : currentAppNumbers) {
                if (appNumber.equals(currentAppNumber)) {
                    return true;
                }
            }
        }
        return false;
    }
}
