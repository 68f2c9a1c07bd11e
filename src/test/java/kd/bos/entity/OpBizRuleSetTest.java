/*
 * Exercises OpBizRuleSetWriter and OpBizRuleSetReader against the meta database. The tests cover
 * saving a rule's operation keys for an object type, looking up rules by operation key, and
 * keeping this node's cache in step with a distributed record. Each test runs under its own
 * account and starts with empty rule tables and a cleared writer cache.
 */
package kd.bos.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

class OpBizRuleSetTest {
    /**
     * JUnit builds a new instance per test, so the nanoTime suffix gives each test a fresh
     * account, and distributed cache keys, which start with the account, do not carry over between
     * tests.
     */
    private final String account = "acct" + System.nanoTime();

    @BeforeEach
    void setUp() {
        RequestContext.set(new RequestContext(account, "0"));
        // Entry rows are cleared before the header rows they belong to.
        DB.execute(DBRoute.meta, "DELETE FROM t_meta_opbizrulesetentry");
        DB.execute(DBRoute.meta, "DELETE FROM t_meta_opbizruleset");
        OpBizRuleSetWriter.clearCache();
    }

    /**
     * Selects one rule of the "bill" object type; both conditions must hold.
     */
    private static QFilter[] filters(String rule) {
        return new QFilter[]{new QFilter("objecttype", "=", "bill"), new QFilter("opbizrule", "=", rule)};
    }

    /**
     * Renders each entry row as seq:operationkey, such as "1:submit", keeping the collection's
     * order.
     */
    private static List<String> ops(DynamicObject obj) {
        List<String> ops = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) obj.get("entryentity")) {
            ops.add(row.get("seq") + ":" + row.get("operationkey"));
        }
        return ops;
    }

    /**
     * The set form ignores the order in which matching rules come back.
     */
    private static Set<String> rules(String opKey) {
        return Set.copyOf(OpBizRuleSetReader.getOpBizRuleSet("bill", opKey));
    }

    @Test
    void saveOpKeysCreatesThenRewritesTheRows() {
        OpBizRuleSetWriter.saveOpBizRuleSet("bill", "r1", Arrays.asList("save", "submit"));
        List<DynamicObject> objs = OpBizRuleSetReader.load(filters("r1"));
        assertEquals(1, objs.size());
        Object id = objs.get(0).get("id");
        // After the first save only the set of keys is checked, not which key got which seq:
        // substring(2) strips the "n:" prefix.
        assertEquals(Set.of("save", "submit"), Set.of(ops(objs.get(0)).get(0).substring(2), ops(objs.get(0)).get(1).substring(2)));
        OpBizRuleSetWriter.saveOpBizRuleSet("bill", "r1", Arrays.asList("submit", "audit"));
        objs = OpBizRuleSetReader.load(filters("r1"));
        // Saving the same rule again keeps its header id and replaces the entries, renumbered from
        // 1 in the given order.
        assertEquals(id, objs.get(0).get("id"));
        assertEquals(Arrays.asList("1:submit", "2:audit"), ops(objs.get(0)));
        // An unsaved rule loads as an empty list.
        assertTrue(OpBizRuleSetReader.load(filters("r2")).isEmpty());
    }

    @Test
    void getOpBizRuleSetMatchesKeysIgnoringCaseAndAllOperations() {
        // r1 stores "Save" and r2 stores "save", and r2 is then marked for all operations; r3
        // belongs to another object type and must not appear.
        OpBizRuleSetWriter.saveOpBizRuleSet("bill", "r1", Arrays.asList("Save"));
        OpBizRuleSetWriter.saveOpBizRuleSet("bill", "r2", Arrays.asList("save"));
        OpBizRuleSetWriter.saveOpBizRuleSet("bill", "r2", true);
        OpBizRuleSetWriter.saveOpBizRuleSet("other", "r3", Arrays.asList("save"));
        // The lookup key "SAVE" matches both stored spellings.
        assertEquals(Set.of("r1", "r2"), rules("SAVE"));
        // Only r2 applies to audit, through its all-operations flag.
        assertEquals(List.of("r2"), OpBizRuleSetReader.getOpBizRuleSet("bill", "audit"));
        // A blank object type or a blank operation key yields an empty list.
        assertTrue(OpBizRuleSetReader.getOpBizRuleSet("", "save").isEmpty());
        assertTrue(OpBizRuleSetReader.getOpBizRuleSet("bill", " ").isEmpty());
        // Clearing the flag leaves r2 matching only its listed keys.
        OpBizRuleSetWriter.saveOpBizRuleSet("bill", "r2", false);
        assertTrue(rules("audit").isEmpty());
        // Deleting r1 removes its header and its entry rows, as the zero count of "Save" rows
        // confirms.
        OpBizRuleSetWriter.deleteOpBizRuleSet("bill", "r1");
        assertEquals(Set.of("r2"), rules("save"));
        assertTrue(OpBizRuleSetReader.load(filters("r1")).isEmpty());
        assertEquals(0L, (long) DB.query(DBRoute.meta, "SELECT count(*) FROM t_meta_opbizrulesetentry WHERE foperationkey=?",
                new Object[]{"Save"}, rs -> rs.next() ? rs.getLong(1) : -1L));
    }

    @Test
    void staleLocalCacheIsDetectedThroughTheDistributedRecord() {
        OpBizRuleSetWriter.saveOpBizRuleSet("bill", "r1", Arrays.asList("save"));
        assertEquals(List.of("r1"), OpBizRuleSetReader.getOpBizRuleSet("bill", "save"));
        // Another node stores r9 and records it in the distributed cache; this node's cache is stale.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_opbizruleset(fid,fobjecttypeid,fopbizrule) VALUES (1,'bill','r9')");
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_opbizrulesetentry(fentryid,fid,fseq,foperationkey) VALUES (2,1,1,'save')");
        // loadFromCache still returns one object, so the direct insert above did not reach this
        // node's cache.
        QFilter[] byEntity = {new QFilter("objecttype", "=", "bill")};
        assertEquals(1, OpBizRuleSetReader.loadFromCache(byEntity).size());
        // The set key is the account, "_opservice_", the object type, "_" and the operation key
        // joined together.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("opBizRuleService", new DistributeCacheHAPolicy(true, false))
                .addToSet(account + "_opservice_bill_save", new String[]{"r9"});
        // Once r9 is in the distributed set the lookup returns it, and the next check shows the
        // local cache now holds both objects.
        assertEquals(Set.of("r1", "r9"), rules("save"));
        assertEquals(2, OpBizRuleSetReader.loadFromCache(byEntity).size());
    }
}
