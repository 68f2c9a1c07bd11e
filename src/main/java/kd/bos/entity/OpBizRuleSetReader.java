/*
 * Resolves which operation business services apply to an entity's operation by reading the rule
 * set records for that entity and keeping only those registered for the given operation key or for
 * all operations. getOpBizRuleSet first resolves through the local cache path and compares the
 * result with the last result stored in a shared distributed cache under an account-scoped key. On
 * a mismatch it reads the database, which also refreshes that distributed entry. If the two reads
 * still disagree, it clears the writer's cache. OpBizRuleDataType supplies an embedded entity type
 * for cached reads. That type is replaced by the deployed metadata when the deployed type lacks
 * the isallop field.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 读取单据上配置的业务服务
 */
public class OpBizRuleSetReader {
    private static final Log log = LogFactory.getLog(OpBizRuleSetReader.class);
    /**
     * Shared by all nodes; holds, per account, entity and operation key, the set of service names
     * last read from the database, used to detect stale local cache results.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
            "opBizRuleService", new DistributeCacheHAPolicy(true, false));
    // 业务服务定义
    public static final String FORMID_OPBIZRULESET = "bos_opbizruleset";
    // 单据体
    public static final String KEY_ENTRYENTITY = "entryentity";
    // 使用的业务服务
    public static final String KEY_OPBIZRULE = "opbizrule";
    /**
     * Rule set records are filtered by this field against the entity number.
     */
    public static final String KEY_OBJECTTYPE = "objecttype";
    public static final String KEY_OBJECTTYPE_ID = "objecttype_id";
    // 执行操作
    public static final String KEY_OPERATIONKEY = "operationkey";
    // 所有操作
    public static final String KEY_ISALLOP = "isallop";

    // 根据实体编码查找其操作KEY对应的服务
    public static List<String> getOpBizRuleSet(String entityNumber, String opKey) {
        // The first read goes through the cache-backed loader. The database is read only when that
        // result differs from the distributed record, so the common path does not query the
        // database.
        try (EntityTraceSpan span = EntityTracer.create("OpBizRuler",
                "getOpBizRuleSet", EntityTraceHint.getHintDisLinkAPM())) {
            span.addLocaleTag("entityNumber", entityNumber);
            span.addLocaleTag("opKey", opKey);
            // 先从本地缓存读取，再与分布式缓存中记录的上次结果比较
            List<String> cacheOpBizRuleSet = loadOpBizRuleSetByOpKey(entityNumber, opKey, true);
            String[] lastBizOpServiceArray = cache.getSetValues(buildCacheKey(entityNumber, opKey));
            List<String> lastBizOpBizRules = new ArrayList<>();
            // A missing or empty distributed entry becomes an empty list, so an empty cached
            // result matches it and no database read happens.
            if (lastBizOpServiceArray != null && lastBizOpServiceArray.length > 0) {
                lastBizOpBizRules = Arrays.asList(lastBizOpServiceArray);
            }
            // Order is ignored here because the lists come from a HashSet whose iteration order is
            // unspecified.
            boolean isEqual = isEquals(cacheOpBizRuleSet, lastBizOpBizRules);
            span.addLocaleTag("isEqual", isEqual);
            // 如果不相等，从数据库重新读一次
            if (!isEqual) {
                List<String> result1 = cacheOpBizRuleSet;
                // isEqual is false on this path, so this reads the database and rewrites the
                // distributed entry.
                cacheOpBizRuleSet = loadOpBizRuleSetByOpKey(entityNumber, opKey, isEqual);
                String msg = String.format("OpBizRule.getOpBizRuleSet(%s, %s), last:=%s, read1:=%s, read2:=%s", entityNumber, opKey, lastBizOpBizRules, result1, cacheOpBizRuleSet);
                span.addLocaleTag("OpBizRule.getOpBizRuleSet", msg);
                // A difference between the cached read and the database read means the local cache
                // is stale. Clearing the writer's cache makes later cached reads reload.
                if (!isEquals(result1, cacheOpBizRuleSet)) {
                    // 两次读取结果不一致，清理写入端的缓存
                    OpBizRuleSetWriter.clearCache();
                }
            }
            if (log.isInfoEnabled()) {
                String msg = String.format("OpBizRule.getOpBizRuleSet(%s, %s), return：%s", entityNumber, opKey, cacheOpBizRuleSet);
                span.addLocaleTag("OpBizRule.getOpBizRuleSet.return", msg);
            }
            // This is the database result when a mismatch was found, otherwise the cached result.
            return cacheOpBizRuleSet;
        }
    }

    @Deprecated
    public static List<DynamicObject> loadFromCache(QFilter[] qFilters) {
        // The embedded type is preferred, but if the deployed bos_opbizruleset type has no isallop
        // property the deployed type is used instead, so cached objects match the deployed schema.
        MainEntityType dt = OpBizRuleSetReader.OpBizRuleDataType.getDataType();
        // 已部署的元数据没有isallop属性时，使用已部署的元数据
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(FORMID_OPBIZRULESET);
        if (mainType.findProperty(KEY_ISALLOP) == null) {
            dt = mainType;
        }
        // Returns records keyed by primary key; only the values are handed back, in map order.
        Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(dt, qFilters);
        List<DynamicObject> list = new ArrayList<>(objs.size());
        if (objs != null && !objs.isEmpty()) {
            list.addAll(objs.values());
        }
        return list;
    }

    private boolean isAllOpPropUpgraded() {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(FORMID_OPBIZRULESET);
        return mainEntityType != null && mainEntityType.findProperty(KEY_ISALLOP) != null;
    }

    @Deprecated
    public static List<DynamicObject> load(QFilter[] qFilters) {
        List<Object> listIds = new ArrayList<>();
        // Two steps: query only the ids matching the filters, then load full objects with the
        // deployed type. No matching ids gives an empty list without a second load.
        try (DataSet ds = ORM.create()
                .queryDataSet("OpBizRuleSetReader.getOpBizRuleSet",
                        OpBizRuleSetReader.FORMID_OPBIZRULESET, "id", qFilters)) {
            ds.forEach(row -> listIds.add(row.get(0)));
        }
        if (listIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        Object[] pks = listIds.toArray(new Object[listIds.size()]);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(FORMID_OPBIZRULESET);
        DynamicObject[] objs = BusinessDataReader.load(pks, mainType, Boolean.TRUE);
        List<DynamicObject> list = new ArrayList<>(listIds.size());
        if (objs != null && objs.length > 0) {
            list.addAll(Arrays.asList(objs));
        }
        return list;
    }

    /**
     * equals=true : 读本地缓存(查询未命中里设置数据库值)
     * equals=false : 读数据库
     */
    private static List<String> loadOpBizRuleSetByOpKey(String entityNumber, String opKey, boolean equals) {
        try (EntityTraceSpan span = EntityTracer.create("OpBizRuler", "loadOpBizRuleSetByOpKey", EntityTraceHint.getHintDisLinkAPM())) {
            span.addLocaleTag("entityNumber", entityNumber);
            span.addLocaleTag("opKey", opKey);
            span.addLocaleTag("equals", equals);
            // A blank entity number or operation key yields an empty list and leaves the
            // distributed cache untouched.
            if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(opKey)) {
                String msg = String.format("OpBizRule.getOpBizRuleSet(%s, %s), param is null, return empty", entityNumber, opKey);
                span.addLocaleTag("OpBizRule.getOpBizRuleSet.param is null", msg);
                return new ArrayList<>(0);
            }
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(FORMID_OPBIZRULESET);
            List<DynamicObject> objs = null;
            // 按实体过滤服务
            if (equals) {
                objs = loadFromCache(new QFilter[]{new QFilter(KEY_OBJECTTYPE, "=", entityNumber)});
            } else {
                objs = load(new QFilter[]{new QFilter(KEY_OBJECTTYPE, "=", entityNumber)});
            }
            // A set, so a service registered by several records appears once.
            Set<String> opBizRuleSet = new HashSet<>(objs.size());
            if (objs.isEmpty()) {
                String msg = String.format("OpBizRule.getOpBizRuleSet(%s, %s, %s), objs is empty", entityNumber, opKey, equals);
                span.addLocaleTag("OpBizRule.getOpBizRuleSet.obj is empty", msg);
            } else {
                // Properties are looked up on the deployed type even when the objects were loaded
                // with the embedded type, so accessors come from one consistent type.
                IDataEntityProperty opBizRuleProp = mainType.findProperty(OpBizRuleSetReader.KEY_OPBIZRULE);
                IDataEntityProperty opKeyProp = mainType.findProperty(OpBizRuleSetReader.KEY_OPERATIONKEY);
                EntryProp entryProp = (EntryProp) mainType.findProperty(OpBizRuleSetReader.KEY_ENTRYENTITY);
                IDataEntityProperty isallop = mainType.findProperty(OpBizRuleSetReader.KEY_ISALLOP);
                for (DynamicObject obj : objs) {
                    String opBizRule = (String) opBizRuleProp.getValueFast(obj);
                    // Records with no service name contribute nothing.
                    if (StringUtils.isBlank(opBizRule)) {
                        continue;
                    }
                    // isallop applies only when both the deployed type and this object's own type
                    // define it; a true value registers the service for every operation without
                    // scanning entry rows. Example: record A has rule r1 with isallop true, and
                    // record B has rule r2 with rows "Save" and "submit". For opKey "save" the
                    // result is {r1, r2}.
                    if (isallop != null && obj.getDataEntityType().getProperties().get(OpBizRuleSetReader.KEY_ISALLOP) != null && (Boolean) isallop.getValue(obj)) {
                        opBizRuleSet.add(opBizRule);
                        continue;
                    }
                    DynamicObjectCollection rows = (DynamicObjectCollection) entryProp.getValueFast(obj);
                    // Operation keys match case-insensitively, and the first matching row is
                    // enough for the record.
                    for (DynamicObject row : rows) {
                        String op = (String) opKeyProp.getValue(row);
                        if (StringUtils.equalsIgnoreCase(op, opKey)) {
                            opBizRuleSet.add(opBizRule);
                            break;
                        }
                    }
                }
            }
            List<String> opBizRuleList = new ArrayList<>(opBizRuleSet);
            // 设置缓存
            if (!equals) {
                if (opBizRuleList.isEmpty()) {
                    // 为空时移除缓存
                    cache.remove(buildCacheKey(entityNumber, opKey));
                } else {
                    // addToSet adds these names into the set stored under the key.
                    cache.addToSet(buildCacheKey(entityNumber, opKey), opBizRuleList.toArray(new String[0]));
                }
            }
            return opBizRuleList;
        }
    }

    /**
     * Returns true when both lists are null. It returns false when only one is null. Otherwise the
     * sizes must match and every cached entry must occur in the other list. With duplicate-free
     * input, as the set-derived list is, this amounts to set equality; two empty lists are equal.
     */
    private static boolean isEquals(List<String> cacheOpBizRules, List<String> lastOpBizRules) {
        if (cacheOpBizRules == null && lastOpBizRules == null) {
            return true;
        }
        if (cacheOpBizRules != null && lastOpBizRules != null) {
            if (cacheOpBizRules.size() != lastOpBizRules.size()) {
                return false;
            }
            for (String opBizRule : cacheOpBizRules) {
                if (!lastOpBizRules.contains(opBizRule)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Scopes the entry to the current account, e.g. account 100, entity demo_bill, operation save
     * gives "100_opservice_demo_bill_save".
     */
    private static String buildCacheKey(String entityName, String opKey) {
        String accountId = RequestContext.get().getAccountId();
        return accountId + "_opservice_" + entityName + "_" + opKey;
    }

    /**
     * Holds a serialized definition of bos_opbizruleset with objecttype, enabled, opbizrule, an
     * entryentity of operationkey rows, and isallop. It is parsed lazily into a MainEntityType.
     */
    static class OpBizRuleDataType {
        private static final String strType = "{\"BizAppNumber\":\"mdl\",\"InheritPath\":\"\",\"ForbidStatus\":\"enabled\",\"DBRouteKey\":\"sys.meta\",\"Properties\":[{\"_Type_\":\"LongProp\"},{\"_Type_\":\"BasedataProp\",\"Alias\":\"fobjecttypeid\",\"LayoutId\":\"\",\"DisplayName\":{\"zh_CN\":\"启用服务的单据\",\"en_US\":\"Enable Service Doc\",\"zh_TW\":\"啟用服務的單據\"},\"Features\":219,\"Name\":\"objecttype\",\"BaseEntityId\":\"bos_entityobject\"},{\"DefValue\":\"1\",\"_Type_\":\"BillStatusProp\",\"Alias\":\"fenabled\",\"DisplayName\":{\"zh_CN\":\"启用状态\",\"en_US\":\"Enabled Status\",\"zh_TW\":\"啟用狀態\"},\"StatusItems\":[{\"StatusKey\":\"0\",\"_Type_\":\"StatusItemPro\",\"OperationDateKey\":{\"action\":\"setnull\"},\"StatusName\":{\"zh_CN\":\"禁用\",\"en_US\":\"Disable\",\"zh_TW\":\"禁用\"},\"OperationerKey\":{\"action\":\"setnull\"}},{\"StatusKey\":\"1\",\"_Type_\":\"StatusItemPro\",\"OperationDateKey\":{\"action\":\"setnull\"},\"StatusName\":{\"zh_CN\":\"启用\",\"en_US\":\"Enable\",\"zh_TW\":\"啟用\"},\"OperationerKey\":{\"action\":\"setnull\"}}],\"Features\":217,\"ComboItems\":[{\"_Type_\":\"ValueMapItem\",\"Value\":\"0\",\"Name\":{\"zh_CN\":\"禁用\",\"en_US\":\"Disable\",\"zh_TW\":\"禁用\"}},{\"_Type_\":\"ValueMapItem\",\"Value\":\"1\",\"Name\":{\"zh_CN\":\"启用\",\"en_US\":\"Enable\",\"zh_TW\":\"啟用\"}}],\"Name\":\"enabled\"},{\"_Type_\":\"ComboProp\",\"Alias\":\"fopbizrule\",\"DisplayName\":{\"zh_CN\":\"服务\",\"en_US\":\"Service\",\"zh_TW\":\"服務\"},\"Features\":219,\"Name\":\"opbizrule\"},{\"_Type_\":\"EntryProp\",\"KeyFieldId\":\"operationkey\",\"ItemType\":{\"_Type_\":\"EntryType\",\"Alias\":\"t_meta_opbizrulesetentry\",\"DBRouteKey\":\"sys.meta\",\"DisplayName\":{\"zh_CN\":\"单据体\",\"en_US\":\"Grid\",\"zh_TW\":\"單據體\"},\"KeyField\":\"operationkey\",\"Properties\":[{\"_Type_\":\"LongProp\",\"Alias\":\"FEntryId\"},{\"_Type_\":\"IntegerProp\",\"Alias\":\"FSeq\",\"DisplayName\":{\"VI\":\"分录行号\",\"en_US\":\"Entry Line Number\",\"ES\":\"分录行号\",\"zh_CN\":\"分录行号\",\"JA\":\"分录行号\",\"zh_TW\":\"分錄行號\"},\"Sys\":true,\"Name\":\"seq\"},{\"_Type_\":\"TextProp\",\"Alias\":\"foperationkey\",\"DisplayName\":{\"zh_CN\":\"操作\",\"en_US\":\"Action\",\"zh_TW\":\"操作\"},\"Features\":219,\"MaxLenth\":30,\"Name\":\"operationkey\"}],\"ExtendName\":\"entryentity\",\"Name\":\"entryentity\"},\"DisplayName\":{\"zh_CN\":\"单据体\",\"en_US\":\"Grid\",\"zh_TW\":\"單據體\"},\"Name\":\"entryentity\"}," +
                "{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"fisallop\",\"DisplayName\":{\"zh_CN\":\"注册实体所有操作\"},\"Features\":8411,\"Name\":\"isallop\"}],\"Name\":\"bos_opbizruleset\",\"_Type_\":\"BasedataEntityType\",\"AppId\":\"bos\",\"Version\":\"1.1.634.1677034325639.2024-01-14 21:27:43:569\",\"Alias\":\"t_meta_opbizruleset\",\"DisplayName\":{\"zh_CN\":\"读取操作服务\"},\"RefPropTypes\":[{\"_Type_\":\"RefPropType\",\"Id\":\"bos_entityobject\"}],\"ExtendName\":\"bos_opbizruleset\",\"BOSVer\":\"1.1.634\"}";
        private static MainEntityType dt = null;

        private OpBizRuleDataType() {
        }

        /**
         * Parses the JSON on the first call, tags the type with the "newcache" cache flag, and
         * returns the same instance on later calls.
         */
        public static synchronized MainEntityType getDataType() {
            if (dt == null) {
                dt = (MainEntityType) EntityItemTypes.fromJsonString(strType);
                dt.setCacheFlag("newcache");
            }
            return dt;
        }
    }
}
