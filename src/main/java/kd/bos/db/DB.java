/*
 * Every call goes through run, which picks the connection: the current TX handle's when one is
 * open, otherwise a fresh one closed after the call. Query, execute and batch calls differ only in
 * the work done on the prepared statement. Any failure is rethrown as a KDException naming the
 * route and SQL, after the open handle is marked for rollback.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;

/**
 * Runs SQL with its values as parameters. Inside a TX handle on this thread the calls share its
 * connection, and a failed call makes the handle roll back; outside one each call commits alone.
 */
public class DB {
    /**
     * The step run performs on a prepared statement, allowed to throw any exception so run can
     * wrap it.
     */
    private interface Work<T> {
        T run(PreparedStatement ps) throws Exception;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, sql, ps -> {
            setParams(ps, params);
            // The handler runs while the result set is open and must copy what it needs, as rs
            // closes when it returns.
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /**
     * @return true when rows were affected
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(route, sql, ps -> {
            setParams(ps, params);
            return ps.executeUpdate() > 0;
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(route, sql, ps -> {
            // All parameter sets go through the same statement and run as one batch, giving one
            // update count each.
            for (Object[] params : paramsList) {
                setParams(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        });
    }

    private static void setParams(PreparedStatement ps, Object[] params) throws Exception {
        // JDBC parameters count from 1, so params[0] fills the first ?.
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    private static <T> T run(DBRoute route, String sql, Work<T> work) {
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                // Only the statement closes here; the connection stays with the handle until it
                // closes.
                try (PreparedStatement ps = tx.getConnection(route).prepareStatement(sql)) {
                    return work.run(ps);
                }
            }
            try (Connection c = route.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
                return work.run(ps);
            }
        } catch (Exception e) {
            if (tx != null) {
                tx.markRollback();
            }
            throw new KDException(route + ": " + sql + " failed: " + e.getMessage(), e);
        }
    }
}
