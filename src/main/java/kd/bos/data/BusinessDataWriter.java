/*
 * Writes entity records through DB inside a new TX handle, so each save or delete commits or rolls
 * back as a whole. Column lists come from BusinessDataReader.fields, so statements and value
 * arrays follow the same property order as reads. An owner's entry rows are replaced by deleting
 * them and inserting the current ones in one batch. Only after the handle closes is the entity's
 * cache on this node dropped through removeByDt.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.id.IDService;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;

/**
 * Writes objects of an entity with their entry rows in one transaction, then drops what this node
 * has cached of the entity.
 */
public class BusinessDataWriter {
    /**
     * Inserts objects whose id is 0 under new ids and updates the others; an object's rows are
     * written anew, in their order.
     */
    public static void save(MainEntityType type, DynamicObject[] objs) {
        List<FieldProp> fields = BusinessDataReader.fields(type);
        List<String> sets = new ArrayList<>();
        fields.forEach(field -> sets.add(field.getAlias() + "=?"));
        // The id column comes last, matching values(obj, fields, id), which appends the id after
        // the field values; id is itself among the fields, so it is set to its own value.
        String updateSql = "UPDATE " + type.getAlias() + " SET " + String.join(",", sets) + " WHERE " + type.getProperty("id").getAlias() + "=?";
        // All statements share the handle's connection; a failing one marks rollback and its
        // KDException leaves the loop, so close rolls back everything written so far.
        try (TXHandle tx = TX.requiresNew()) {
            for (DynamicObject obj : objs) {
                // A new object carries the id default 0L, which marks it for insert.
                long id = (Long) obj.get("id");
                if (id == 0L) {
                    // The id is set before values are read, so the insert carries it and the rows
                    // below link to it.
                    obj.set("id", IDService.get().genLongId());
                    DB.execute(DBRoute.meta, insertSql(type.getAlias(), fields, ""), values(obj, fields, null));
                } else {
                    DB.execute(DBRoute.meta, updateSql, values(obj, fields, id));
                }
                for (FieldProp prop : type.getProperties().values()) {
                    if (prop instanceof EntryProp) {
                        saveRows(((EntryProp) prop).getDynamicCollectionItemPropertyType(), obj.get("id"),
                                (DynamicObjectCollection) prop.getValueFast(obj));
                    }
                }
            }
        }
        // Reached only when the block ended without an exception; a failed save leaves the cache
        // as it was.
        new DataEntityCacheManager(type).removeByDt();
    }

    /**
     * Deletes the records matching the filters, with their rows.
     */
    public static void delete(String entityNumber, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // Keys are found before the transaction opens; with none, nothing is deleted but the cache
        // is still dropped.
        Object[] pks = BusinessDataReader.queryPks(entityNumber, filters);
        if (pks.length > 0) {
            String in = " IN (" + BusinessDataReader.placeholders(pks.length) + ")";
            try (TXHandle tx = TX.requiresNew()) {
                for (FieldProp prop : type.getProperties().values()) {
                    if (prop instanceof EntryProp) {
                        String table = ((EntryProp) prop).getDynamicCollectionItemPropertyType().getAlias();
                        // Row tables are cleared by their owner's fid before the owners themselves
                        // go.
                        DB.execute(DBRoute.meta, "DELETE FROM " + table + " WHERE fid" + in, pks);
                    }
                }
                DB.execute(DBRoute.meta, "DELETE FROM " + type.getAlias() + " WHERE " + type.getProperty("id").getAlias() + in, pks);
            }
        }
        new DataEntityCacheManager(type).removeByDt();
    }

    private static void saveRows(EntityType rowType, Object ownerId, DynamicObjectCollection rows) {
        // Deleting first makes the write a replacement: a row taken out of the collection
        // disappears from the table.
        DB.execute(DBRoute.meta, "DELETE FROM " + rowType.getAlias() + " WHERE fid=?", new Object[]{ownerId});
        List<FieldProp> fields = BusinessDataReader.fields(rowType);
        List<Object[]> params = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Only new rows get an id; existing rows keep theirs and are inserted again.
            if ((Long) row.get("id") == 0L) {
                row.set("id", IDService.get().genLongId());
            }
            // The owner id fills the last slot, the fid column that insertSql adds below.
            params.add(values(row, fields, ownerId));
        }
        // A row-less owner skips the batch; its old rows were still deleted above.
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.meta, insertSql(rowType.getAlias(), fields, ",fid"), params);
        }
    }

    private static String insertSql(String table, List<FieldProp> fields, String extraColumn) {
        // For fields a and b with ",fid" this gives INSERT INTO t(a,b,fid) VALUES (?,?,?).
        int count = fields.size() + (extraColumn.isEmpty() ? 0 : 1);
        return "INSERT INTO " + table + "(" + BusinessDataReader.columns(fields) + extraColumn + ") VALUES ("
                + BusinessDataReader.placeholders(count) + ")";
    }

    /**
     * The fields' values in order, with one more slot at the end when a last value is given.
     */
    private static Object[] values(DynamicObject obj, List<FieldProp> fields, Object last) {
        // A null last value adds no slot: inserts pass null, updates pass the id, rows pass the
        // owner id.
        Object[] values = new Object[fields.size() + (last == null ? 0 : 1)];
        for (int i = 0; i < fields.size(); i++) {
            values[i] = fields.get(i).getValueFast(obj);
        }
        if (last != null) {
            values[fields.size()] = last;
        }
        return values;
    }
}
