package kd.bos.data;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;

/**
 * Loads objects of an entity with their entry rows, from the database or from this node's cache.
 */
public class BusinessDataReader {
    /**
     * @return the objects found, in the order of the primary keys, each with its rows in seq order
     */
    public static DynamicObject[] load(Object[] pks, MainEntityType type, Boolean loadReferenceData) {
        if (pks.length == 0) {
            return new DynamicObject[0];
        }
        String in = " IN (" + placeholders(pks.length) + ")";
        Map<Object, DynamicObject> objs = new LinkedHashMap<>();
        List<FieldProp> fields = fields(type);
        DB.query(DBRoute.meta, "SELECT " + columns(fields) + " FROM " + type.getAlias() + " WHERE " + type.getProperty("id").getAlias() + in,
                pks, rs -> {
                    while (rs.next()) {
                        DynamicObject obj = read(rs, 0, type, fields);
                        objs.put(obj.get("id"), obj);
                    }
                    return null;
                });
        for (FieldProp prop : type.getProperties().values()) {
            if (!(prop instanceof EntryProp)) {
                continue;
            }
            EntryType rowType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
            List<FieldProp> rowFields = fields(rowType);
            FieldProp seq = rowType.getProperty("seq");
            DB.query(DBRoute.meta, "SELECT fid," + columns(rowFields) + " FROM " + rowType.getAlias() + " WHERE fid" + in
                    + " ORDER BY fid" + (seq == null ? "" : "," + seq.getAlias()), pks, rs -> {
                while (rs.next()) {
                    DynamicObject owner = objs.get(rs.getLong(1));
                    ((DynamicObjectCollection) prop.getValueFast(owner)).add(read(rs, 1, rowType, rowFields));
                }
                return null;
            });
        }
        return Arrays.stream(pks).map(objs::get).filter(obj -> obj != null).toArray(DynamicObject[]::new);
    }

    /**
     * The objects matching the filters by primary key, from this node's cache of the entity, kept
     * by the type's cache flag and the filters, and filled from the database on a miss.
     */
    public static Map<Object, DynamicObject> loadFromCache(MainEntityType type, QFilter[] filters) {
        String key = type.getCacheFlag() + Arrays.toString(filters);
        return new DataEntityCacheManager(type).get(key, () -> {
            Map<Object, DynamicObject> objs = new LinkedHashMap<>();
            for (DynamicObject obj : load(queryPks(type.getName(), filters), type, Boolean.TRUE)) {
                objs.put(obj.get("id"), obj);
            }
            return objs;
        });
    }

    /**
     * The primary keys of the entity's records matching the filters.
     */
    static Object[] queryPks(String entityNumber, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        try (DataSet ds = ORM.create().queryDataSet("BusinessData.queryPks", entityNumber, "id", filters)) {
            ds.forEach(row -> pks.add(row.get(0)));
        }
        return pks.toArray();
    }

    static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * The properties of a type that are kept in a column of its own table.
     */
    static List<FieldProp> fields(EntityType type) {
        List<FieldProp> fields = new ArrayList<>();
        for (FieldProp prop : type.getProperties().values()) {
            if (!(prop instanceof EntryProp)) {
                fields.add(prop);
            }
        }
        return fields;
    }

    static String columns(List<FieldProp> fields) {
        List<String> columns = new ArrayList<>();
        fields.forEach(field -> columns.add(field.getAlias()));
        return String.join(",", columns);
    }

    private static DynamicObject read(ResultSet rs, int offset, EntityType type, List<FieldProp> fields) throws Exception {
        DynamicObject obj = new DynamicObject(type);
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).setValueFast(obj, rs.getObject(offset + i + 1));
        }
        return obj;
    }
}
