/*
 * Keeps the stored operation-rule set for one entity number and one rule id in line with what
 * callers choose. Each save method first loads any bos_opbizruleset record matching both values.
 * It builds a new record carrying those values when none exists, changes it and writes it back
 * through BusinessDataWriter; only the first loaded record is ever changed. One overload rewrites
 * the entry rows to match a list of operation keys, and the other sets the all-operations flag.
 * Deletion removes every matching record, and clearCache asks a DataEntityCacheManager for the
 * type to drop its cached entities.
 */
package kd.bos.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;

public class OpBizRuleSetWriter {
	private static final Log log = LogFactory.getLog(OpBizRuleSetWriter.class);

	/**
	 * Afterwards the rows hold exactly the distinct non-blank keys of opKeys: matching existing
	 * rows are kept and the missing keys are added.
	 */
	public static void saveOpBizRuleSet(String entityNumber, String opBizRuleId, List<String> opKeys) {
		QFilter[] qFilters = new QFilter[] { new QFilter("objecttype", "=", entityNumber),
				new QFilter("opbizrule", "=", opBizRuleId) };
		List<DynamicObject> objs = OpBizRuleSetReader.load(qFilters);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("bos_opbizruleset");

		IDataEntityProperty objectTypeIdProp = mainType.findProperty("objecttype_id");
		IDataEntityProperty opBizRuleProp = mainType.findProperty("opbizrule");
		IDataEntityProperty opKeyProp = mainType.findProperty("operationkey");
		EntryProp entryProp = (EntryProp) mainType.findProperty("entryentity");
		EntryType entryType = (EntryType) entryProp.getDynamicCollectionItemPropertyType();
		IDataEntityProperty seqProp = entryType.getProperty("seq");

		DynamicObject obj = null;
		if (objs.isEmpty()) {
			obj = new DynamicObject(mainType);
			objectTypeIdProp.setValueFast(obj, entityNumber);
			opBizRuleProp.setValueFast(obj, opBizRuleId);
		} else {
			obj = objs.get(0);
		}
		DynamicObjectCollection rows = (DynamicObjectCollection) entryProp.getValueFast(obj);
		Set<String> addSet = new HashSet<String>();
		addSet.addAll(opKeys);
		addSet.removeIf(StringUtils::isBlank);
		// Walking from the end lets rows.remove(i) run without shifting rows not yet visited. A
		// key leaves addSet once kept, so a second existing row with the same key is removed.
		// Example: rows [a, b, c] and opKeys [b, d]: c goes, b stays and leaves addSet as {d}, a
		// goes; the next loop appends d, giving [b, d].
		for (int i = rows.size() - 1; i >= 0; --i) {
			DynamicObject row = rows.get(i);
			String op = (String) opKeyProp.getValueFast(row);
			if (StringUtils.isBlank(op) || !addSet.contains(op)) {
				rows.remove(i);
			} else {
				addSet.remove(op);
			}
		}
		// New rows follow HashSet iteration order, not the order of opKeys.
		for (String op : addSet) {
			DynamicObject row = new DynamicObject(entryType);
			opKeyProp.setValueFast(row, op);
			rows.add(row);
		}
		// Renumbers seq from 1 so it matches list position after removals and additions; rows
		// already numbered correctly are not written.
		for (int seq = 1; seq <= rows.size(); ++seq) {
			DynamicObject row = rows.get(seq - 1);
			if (seq != (Integer) seqProp.getValueFast(row))
				seqProp.setValueFast(row, seq);
		}
		BusinessDataWriter.save(mainType, new DynamicObject[] { obj });

		if (log.isInfoEnabled())
			log.info(String.format("OpBizRule.save(%s, %s, %s)", entityNumber, opBizRuleId, opKeys));
	}

	public static void saveOpBizRuleSet(String entityNumber, String opBizRuleId, Boolean selectAllop) {
		QFilter[] qFilters = new QFilter[] { new QFilter("objecttype", "=", entityNumber),
				new QFilter("opbizrule", "=", opBizRuleId) };
		List<DynamicObject> objs = OpBizRuleSetReader.load(qFilters);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("bos_opbizruleset");

		IDataEntityProperty objectTypeIdProp = mainType.findProperty("objecttype_id");
		IDataEntityProperty opBizRuleProp = mainType.findProperty("opbizrule");
		IDataEntityProperty isAllOpProp = mainType.findProperty("isallop");

		DynamicObject obj = null;
		if (objs.isEmpty()) {
			obj = new DynamicObject(mainType);
			objectTypeIdProp.setValueFast(obj, entityNumber);
			opBizRuleProp.setValueFast(obj, opBizRuleId);
		} else {
			obj = objs.get(0);
		}
		// The check runs before anything is saved, so a missing isallop property leaves the store
		// unchanged.
		if (isAllOpProp == null)
			throw new KDException("isAllOpProp not exists");
		isAllOpProp.setValueFast(obj, selectAllop);
		BusinessDataWriter.save(mainType, new DynamicObject[] { obj });

		if (log.isInfoEnabled())
			log.info(
					String.format("OpBizRule.save(%s, %s, %s)", entityNumber, opBizRuleId, selectAllop));
	}

	public static void deleteOpBizRuleSet(String entityNumber, String opBizRuleId) {
		QFilter[] qFilters = new QFilter[] { new QFilter("objecttype", "=", entityNumber),
				new QFilter("opbizrule", "=", opBizRuleId) };
		// Removes every record matching both filters, not just the first.
		BusinessDataWriter.delete("bos_opbizruleset", qFilters);
		if (log.isInfoEnabled())
			log.info(String.format("OpBizRule.delete(%s, %s)", entityNumber, opBizRuleId));
	}

	public static void clearCache() {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("bos_opbizruleset");
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(mainType);
		cacheManager.removeByDt();
		if (log.isInfoEnabled())
			log.info("OpBizRule.clearCache()");
	}
}
