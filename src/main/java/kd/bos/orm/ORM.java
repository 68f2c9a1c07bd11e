/*
 * Turns a property-based query into parameterized SQL against an entity's main table and reads the
 * result rows into a DataSet. The cached entity type maps each property name to its column alias.
 * Filter values travel as statement parameters, in filter order.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * Queries an entity's table by property names, which the deployed type maps to columns.
 */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /**
     * @param selectFields property names, separated by commas
     * @param filters      conditions that all must hold
     */
    public DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> columns = new ArrayList<>();
        // Blanks around each name are trimmed, so "id, name" selects two columns.
        for (String field : selectFields.split(",")) {
            columns.add(column(type, field.trim()));
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(",", columns)).append(" FROM ").append(type.getAlias());
        Object[] params = new Object[filters.length];
        // Filters are joined with AND. For example, fields "id" with filters a = 1 and b > 2 give
        // SELECT id_col FROM table WHERE a_col = ? AND b_col > ?, with params {1, 2}; the
        // comparison text is copied as given.
        for (int i = 0; i < filters.length; i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(column(type, filters[i].getProperty())).append(' ')
                    .append(filters[i].getCp()).append(" ?");
            params[i] = filters[i].getValue();
        }
        // Each row becomes a list of column values in select order, read by JDBC's 1-based index.
        return DB.query(DBRoute.meta, sql.toString(), params, rs -> {
            List<List<Object>> rows = new ArrayList<>();
            while (rs.next()) {
                List<Object> row = new ArrayList<>(columns.size());
                for (int i = 1; i <= columns.size(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
            return new DataSet(rows);
        });
    }

    /**
     * Returns the column alias for a property name. It throws KDException when the type has no
     * such property, when the property has no alias, or when the property found is not the one the
     * type registers under that name.
     */
    private static String column(MainEntityType type, String property) {
        FieldProp prop = type.findProperty(property);
        // Only the main table's own columns; entry rows live in tables of their own.
        if (prop == null || prop.getAlias() == null || prop != type.getProperty(prop.getName())) {
            throw new KDException(type.getName() + " has no field " + property);
        }
        return prop.getAlias();
    }
}
