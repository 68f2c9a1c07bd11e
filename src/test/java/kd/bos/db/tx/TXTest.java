/*
 * Checks that a requiresNew transaction nested inside another drops its own rows after one of its
 * statements fails, while the outer transaction still commits its rows.
 */
package kd.bos.db.tx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;

class TXTest {
    private static void insert(long id) {
        DB.execute(DBRoute.meta, "INSERT INTO T_META_EXT_JAR(fid,fnumber) VALUES (?,?)", new Object[]{id, "tx-test"});
    }

    @Test
    void innerTransactionRollsBackOnFailureAndOuterCommits() {
        // Removes rows left from earlier runs so the duplicate insert and the final id list start
        // from an empty set.
        DB.execute(DBRoute.meta, "DELETE FROM T_META_EXT_JAR WHERE fnumber=?", new Object[]{"tx-test"});
        try (TXHandle outer = TX.requiresNew()) {
            insert(1);
            try (TXHandle inner = TX.requiresNew()) {
                insert(2);
                // Reusing id 2 must throw KDException; the expected ids below show the inner
                // handle then undoes its first insert of 2 as well.
                assertThrows(KDException.class, () -> insert(2));
            }
            insert(3);
        }
        List<Long> ids = DB.query(DBRoute.meta, "SELECT fid FROM T_META_EXT_JAR WHERE fnumber=? ORDER BY fid", new Object[]{"tx-test"},
                (ResultSet rs) -> {
                    List<Long> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getLong(1));
                    }
                    return list;
                });
        // Only 1 and 3 remain: the row with id 2 went away with the inner transaction, while the
        // outer rows were committed.
        assertEquals(List.of(1L, 3L), ids);
        DB.execute(DBRoute.meta, "DELETE FROM T_META_EXT_JAR WHERE fnumber=?", new Object[]{"tx-test"});
    }
}
